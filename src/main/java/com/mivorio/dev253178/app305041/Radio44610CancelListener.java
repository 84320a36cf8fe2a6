/*
 * Clears the activity's showingTrackInfo flag when the track info dialog is cancelled, as the
 * dialog button's click listener also does.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

/**
 * Cancel listener for Radio44610's track info dialog.
 */
final class Radio44610CancelListener implements DialogInterface.OnCancelListener {
    final Radio44610 radio;

    Radio44610CancelListener(Radio44610 radio) {
        this.radio = radio;
    }

    public final void onCancel(DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}
