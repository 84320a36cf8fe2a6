/*
 * Scrolls the given ScrollView to x 0 and the activity's stored trackInfoScrollY offset.
 */
package com.mivorio.dev253178.app305041;

import android.widget.ScrollView;

final class ScrollToBottomTaskB implements Runnable {
	final Radio44609 radio;
	final ScrollView view;
	
	ScrollToBottomTaskB(Radio44609 radio, ScrollView view) {
		this.radio = radio; this.view = view;
	}
	
	@Override
	public final void run() {
		view.scrollTo(0, radio.trackInfoScrollY);
	}
}
