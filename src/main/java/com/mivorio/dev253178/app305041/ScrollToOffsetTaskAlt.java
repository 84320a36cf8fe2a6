/*
 * Scrolls the given ScrollView to horizontal 0 and the Radio44637 activity's trackInfoScrollY,
 * read at run time rather than at construction.
 */
package com.mivorio.dev253178.app305041;

import android.widget.ScrollView;

//Runnable that scrolls a scroll view
final class ScrollToOffsetTaskAlt implements Runnable {
	final Radio44637 activity;
	final ScrollView scrollView;
	
	ScrollToOffsetTaskAlt(Radio44637 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}
	
	@Override
	public final void run() {
		this.scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
