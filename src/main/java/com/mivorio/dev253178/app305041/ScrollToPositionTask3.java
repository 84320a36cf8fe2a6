/*
 * Scrolls the given ScrollView to x 0 and the y offset in radio.trackInfoScrollY, reading that
 * field when it runs rather than when it is created.
 */
package com.mivorio.dev253178.app305041;

import android.widget.ScrollView;

final class ScrollToPositionTask3 implements Runnable {

	final Radio44626 radio;
	final ScrollView scrollView;
	
	ScrollToPositionTask3 (Radio44626 radio, ScrollView scrollView) {
		this.radio = radio;
		this.scrollView = scrollView;
	}
	
	public final void run () {
		scrollView.scrollTo(0, radio.trackInfoScrollY);
	}
}
