/*
 * Scrolls the given ScrollView to x 0 and the radio's trackInfoScrollY, which is read when the
 * runnable runs rather than when it is built.
 */
package com.mivorio.dev253178.app305041;

import android.widget.ScrollView;

final class ScrollToBottomRunnable2 implements Runnable {
    final Radio44613 radio;
    final ScrollView scrollView;

    ScrollToBottomRunnable2(Radio44613 radio, ScrollView scrollView) {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.radio.trackInfoScrollY);
    }
}
