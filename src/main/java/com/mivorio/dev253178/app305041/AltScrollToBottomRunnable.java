/*
 * Scrolls the given ScrollView to x 0 and the y offset in radio.trackInfoScrollY, which is read
 * when run, not when constructed.
 */
package com.mivorio.dev253178.app305041;

import android.widget.ScrollView;

final class AltScrollToBottomRunnable implements Runnable {
	final Radio44634 radio;
	final ScrollView scrollView;

	AltScrollToBottomRunnable(Radio44634 radio, ScrollView scrollView) {
		this.radio = radio;
		this.scrollView = scrollView;
	}

	@Override
	// Scroll the view to the saved vertical position
	public final void run() {
		scrollView.scrollTo(0, radio.trackInfoScrollY);
	}

}
