/*
 * Runnable that scrolls the given ScrollView to x 0 and to the trackInfoScrollY of Radio44635,
 * read when it runs, not when it is built.
 */
package com.mivorio.dev253178.app305041;

import android.widget.ScrollView;

final class ScrollToPositionRunnable4
	implements Runnable
{
	final Radio44635 activity;
	final ScrollView scrollView;

	ScrollToPositionRunnable4(Radio44635 radio44635activity, ScrollView scrollview)
	{
		activity = radio44635activity;
		scrollView = scrollview;
	}

	@Override
	public final void run()
	{
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
