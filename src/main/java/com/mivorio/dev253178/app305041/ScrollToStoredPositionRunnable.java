/*
 * Scrolls the stored ScrollView to x 0 and the activity's trackInfoScrollY. The field is read at
 * run time, so later changes to it are honored.
 */
package com.mivorio.dev253178.app305041;

import android.widget.ScrollView;

final class ScrollToStoredPositionRunnable implements Runnable {
    final Radio44640 activity;
    final ScrollView scrollView;

    ScrollToStoredPositionRunnable(Radio44640 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
