/*
 * Runnable that scrolls the given ScrollView to x 0 and the vertical offset in trackInfoScrollY,
 * reading that field when it runs, not when it is built.
 */
package com.mivorio.dev253178.app305041;

import android.widget.ScrollView;

final class RadioV2ScrollRestorer implements Runnable {
    final ScrollView scrollView;
    final com.mivorio.dev253178.app305041.Radio44629 radio;
    
    RadioV2ScrollRestorer(Radio44629 r, ScrollView s) {
        radio = r;
        scrollView = s;
    }

    @Override
    public void run() {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}
