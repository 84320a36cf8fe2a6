/*
 * Clears the activity's showingTrackInfo flag when a track info dialog button is pressed, as
 * cancelling the dialog also does.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

/**
 * Click listener for Radio44610's track info dialog button.
 */
final class Radio44610ClickListener implements DialogInterface.OnClickListener {
    final Radio44610 radio;

    Radio44610ClickListener(Radio44610 radio) {
        this.radio = radio;
    }

    public final void onClick(DialogInterface dialog, int which) {
        radio.showingTrackInfo = false;
    }
}
