/*
 * Scrolls the view to x 0 and to trackInfoScrollY as read at run time, not at construction.
 */
package com.mivorio.dev253178.app305041;

import android.widget.ScrollView;

final class ScrollToPositionRunnable44617 implements Runnable
{
	ScrollToPositionRunnable44617(Radio44617 radio, ScrollView view)
	{
		this.radio = radio;
		this.view = view;
	}

	public final void run()
	{
		view.scrollTo(0, radio.trackInfoScrollY);
	}

	private final ScrollView view;
	private final Radio44617 radio;
}
