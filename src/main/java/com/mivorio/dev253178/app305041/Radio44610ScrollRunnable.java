package com.mivorio.dev253178.app305041;

import android.widget.ScrollView;

/**
 * Restores the saved scroll position of the track info ScrollView.
 */
final class Radio44610ScrollRunnable implements Runnable {
    final Radio44610 radio;
    final ScrollView scrollView;

    Radio44610ScrollRunnable(Radio44610 radio, ScrollView scrollView) {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    /**
     * Restores the saved vertical offset; x is always 0.
     */
    public final void run() {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}
