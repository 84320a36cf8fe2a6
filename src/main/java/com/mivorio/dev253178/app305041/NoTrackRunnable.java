/*
 * Closes dialog 3 of Radio44613 and shows a toast saying track info could not be got; it must run
 * on the UI thread.
 */
package com.mivorio.dev253178.app305041;

import android.widget.Toast;

final class NoTrackRunnable implements Runnable {
    final Radio44613 radio;

    NoTrackRunnable(Radio44613 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // The duration 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.radio, "Unable to get track info for that item.", 1).show();
    }
}
