/*
 * Scrolls the given ScrollView to horizontal 0 and the activity's trackInfoScrollY; that offset is
 * read when run executes, not when the task is built.
 */
package com.mivorio.dev253178.app305041;

import android.widget.ScrollView;

//Runnable that scrolls a scroll view
final class ScrollToOffsetTask implements Runnable {
	final Radio44636 activity;
	final ScrollView scrollView;
	
	ScrollToOffsetTask(Radio44636 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}
	
	@Override
	public final void run() {
		this.scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
