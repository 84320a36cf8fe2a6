/*
 * Scrolls the given ScrollView to Radio44456's infoScrollY offset at horizontal position 0. The
 * offset is read when the runnable runs, not when it is constructed.
 */
package com.mivorio.dev253178.app305041;

import android.widget.ScrollView;

final class ScrollRunnable2 implements Runnable {
    final Radio44456 radio;
    final ScrollView scrollView;
    
    ScrollRunnable2(Radio44456 radio, ScrollView scrollView) {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    public final void run() {
        scrollView.scrollTo(0, radio.infoScrollY);
    }
}
