/*
 * Scrolls the given ScrollView to x 0 and the radio's trackInfoScrollY. That offset is read when
 * run executes, not when the object is built.
 */
package com.mivorio.dev253178.app305041;

import android.widget.ScrollView;

final class ScrollToSavedPositionRunnable implements Runnable {
    final Radio44639 radio;
    final ScrollView scrollView;

    ScrollToSavedPositionRunnable(Radio44639 radio, ScrollView scrollView) {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}
