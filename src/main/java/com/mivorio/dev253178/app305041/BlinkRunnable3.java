/*
 * Alternates the visibility of Radio44457's timeCurrent view on each run by reading and then
 * flipping the shared recentlyRestored flag. It does not reschedule itself.
 */
package com.mivorio.dev253178.app305041;

import android.view.View;

final class BlinkRunnable3 implements Runnable {
    final Radio44457 radio;
    
    BlinkRunnable3(Radio44457 radio) {
        this.radio = radio;
    }

    public final void run() {
        if (radio.timeCurrent == null)
            return;
        // For example, a run with the flag true shows the view and sets the flag to false, so the
        // following run hides it.
        if (radio.recentlyRestored)
            radio.timeCurrent.setVisibility(View.VISIBLE);
        else
            radio.timeCurrent.setVisibility(View.INVISIBLE);
        radio.recentlyRestored = !radio.recentlyRestored;
    }
}
