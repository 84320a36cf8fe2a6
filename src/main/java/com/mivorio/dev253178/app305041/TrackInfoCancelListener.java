/*
 * When the dialog is cancelled, clears the radio's showingTrackInfo flag, as TrackInfoOkListener
 * does on a click.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    final Radio44613 radio;

    TrackInfoCancelListener(Radio44613 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.radio.showingTrackInfo = false;
    }
}
