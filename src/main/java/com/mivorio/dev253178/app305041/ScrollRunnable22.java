/*
 * Scrolls the given ScrollView to Radio44457's trackInfoScrollY offset at horizontal position 0.
 * The offset is read at run time, not at construction.
 */
package com.mivorio.dev253178.app305041;

import android.widget.ScrollView;

final class ScrollRunnable22 implements Runnable {
    final Radio44457 radio;
    final ScrollView scrollView;
    
    ScrollRunnable22(Radio44457 radio, ScrollView scrollView) {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    public final void run() {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}
