/*
 * Scrolls the given view vertically to the activity's trackInfoScrollY, with no horizontal offset;
 * the value is read at run time, not at construction.
 */
package com.mivorio.dev253178.app305041;

import android.widget.ScrollView;

final class ScrollRunnable3 implements Runnable {

    ScrollRunnable3(Radio44618 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    public final void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }

    final ScrollView scrollView;
    final Radio44618 activity;

}
