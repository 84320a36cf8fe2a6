/*
 * Clears the activity's showingTrackInfo flag when a track info dialog button is pressed, as
 * cancelling the dialog also does.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

/**
 * Click listener for Radio44611's track info dialog button.
 */
final class Radio44611ClickListener implements DialogInterface.OnClickListener {
    final Radio44611 radio;

    Radio44611ClickListener(Radio44611 radio) {
        this.radio = radio;
    }

    public final void onClick(DialogInterface dialog, int which) {
        radio.showingTrackInfo = false;
    }
}
