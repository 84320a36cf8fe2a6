package com.mivorio.dev253178.app305041;

import android.widget.Toast;

/**
 * Toast Runnable shown when track info can't be fetched.
 */
final class Radio44611TrackInfoToast implements Runnable {
    final Radio44611 radio;

    Radio44611TrackInfoToast(Radio44611 radio) {
        this.radio = radio;
    }

    /**
     * Dismisses only the lookup dialog, then reports the failure in a long toast.
     */
    public final void run() {
        radio.removeDialog(3); // lookup progress dialog
        Toast.makeText(radio, "Unable to get track info for that item.",
                Toast.LENGTH_LONG).show();
    }
}
