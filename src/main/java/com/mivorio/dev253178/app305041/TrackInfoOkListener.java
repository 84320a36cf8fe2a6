/*
 * A click on any of the dialog's buttons clears the radio's showingTrackInfo flag; the dialog and
 * the button are ignored.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class TrackInfoOkListener implements DialogInterface.OnClickListener {
    final Radio44613 radio;

    TrackInfoOkListener(Radio44613 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.radio.showingTrackInfo = false;
    }
}
