/*
 * Scrolls the given ScrollView to the activity's saved trackInfoScrollY, keeping the horizontal
 * offset at 0.
 */
package com.mivorio.dev253178.app305041;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable {

	final Radio44643 radio;
	final ScrollView scrollView;

	ScrollToPositionRunnable(Radio44643 radio1, ScrollView scrollview) {
		radio = radio1;
		scrollView = scrollview;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, radio.trackInfoScrollY);
	}
}
