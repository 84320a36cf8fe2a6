/*
 * Click listener that clears Radio44612.showingTrackInfo for any button pressed, because the which
 * argument is ignored.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class ResetFlagOnClickListener implements DialogInterface.OnClickListener {
    final Radio44612 radio;

    ResetFlagOnClickListener(Radio44612 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.radio.showingTrackInfo = false;
    }
}
