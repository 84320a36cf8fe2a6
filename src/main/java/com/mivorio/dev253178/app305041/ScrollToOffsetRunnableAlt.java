/*
 * Scrolls the given ScrollView to x 0 and trackInfoScrollY, reading the offset from Radio when run
 * rather than when built.
 */
package com.mivorio.dev253178.app305041;

import android.widget.ScrollView;

final class ScrollToOffsetRunnableAlt
    implements Runnable {

	ScrollToOffsetRunnableAlt(Radio44642 radio, ScrollView scrollView)
	{
		Radio = radio;
		ScrollView = scrollView;
	}
	
	public final void run()
	{
		ScrollView.scrollTo(0, Radio.trackInfoScrollY);
	}

	final Radio44642 Radio;
	final ScrollView ScrollView;
}
