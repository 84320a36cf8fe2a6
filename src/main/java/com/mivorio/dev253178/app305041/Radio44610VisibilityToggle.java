/*
 * Blinks the current-time view. Each run shows it if sourceFlag is true, hides it otherwise, then
 * flips the flag, so repeated runs alternate. While timeCurrentView is null, neither the view nor
 * the flag changes. The runnable never reschedules itself.
 */
package com.mivorio.dev253178.app305041;

import android.view.View;

/**
 * Toggles the visibility of the current time view on each run.
 */
final class Radio44610VisibilityToggle implements Runnable {
    final Radio44610 radio;

    Radio44610VisibilityToggle(Radio44610 radio) {
        this.radio = radio;
    }

    public final void run() {
        if (radio.timeCurrentView != null) {
            if (radio.sourceFlag) {
                radio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                radio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            radio.sourceFlag = !radio.sourceFlag;
        }
    }
}
