/*
 * Runnable that blinks the activity's current-time view: each run shows or hides timeCurrentView
 * according to blinkVisible, then inverts the flag, so successive runs alternate. A null view
 * leaves the flag unchanged.
 */
package com.mivorio.dev253178.app305041;

import android.view.View;

final class RadioV2BlinkTask implements Runnable {
    final Radio44629 radio;
    
    RadioV2BlinkTask(Radio44629 r) {
        radio = r;
    }

    @Override
    public void run() {
        if (radio.timeCurrentView != null) {
            if (radio.blinkVisible) {
                radio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                radio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            radio.blinkVisible = radio.blinkVisible ? false : true;
        }
    }
}
