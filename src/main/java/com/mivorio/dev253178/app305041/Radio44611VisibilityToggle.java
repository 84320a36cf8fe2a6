/*
 * Blinks the current-time view. Each run shows it if fetchEnabled is true, hides it otherwise,
 * then flips the flag, so repeated runs alternate. While currentTimeView is null, neither the view
 * nor the flag changes. The runnable never reschedules itself.
 */
package com.mivorio.dev253178.app305041;

import android.view.View;

/**
 * Toggles the visibility of the current time view on each run.
 */
final class Radio44611VisibilityToggle implements Runnable {
    final Radio44611 radio;

    Radio44611VisibilityToggle(Radio44611 radio) {
        this.radio = radio;
    }

    public final void run() {
        if (radio.currentTimeView != null) {
            if (radio.fetchEnabled) {
                radio.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                radio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            radio.fetchEnabled = !radio.fetchEnabled;
        }
    }
}
