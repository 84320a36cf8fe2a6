/*
 * Moves the view to x 0 and the radio's current trackInfoScrollY, which is read at run time, not
 * at construction.
 */
package com.mivorio.dev253178.app305041;

import android.widget.ScrollView;

final class ScrollToEndRunnable implements Runnable {
	final Radio44614 radio;
	final ScrollView view;
	

	ScrollToEndRunnable(Radio44614 self, ScrollView view)
	{
		radio = self;
		this.view = view;
	}
	

	@Override public final void run()
	{
		view.scrollTo(0, radio.trackInfoScrollY);
	}	
}
