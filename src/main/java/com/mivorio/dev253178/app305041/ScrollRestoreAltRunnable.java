/*
 * Scrolls the given ScrollView to x 0 and the Radio44632 screen's trackInfoScrollY. The y value is
 * read when the runnable runs, not when it is built.
 */
package com.mivorio.dev253178.app305041;

import android.widget.ScrollView;

final class ScrollRestoreAltRunnable implements Runnable {
	final Radio44632 radio;
	final ScrollView scrollView;
	
	ScrollRestoreAltRunnable(Radio44632 radio, ScrollView view) {
		this.radio = radio;
		this.scrollView = view;
	}
	
	@Override
	public final void run() {
		scrollView.scrollTo(0, radio.trackInfoScrollY);
	}
}
