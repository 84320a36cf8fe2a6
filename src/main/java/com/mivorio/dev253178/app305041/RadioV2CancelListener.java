/*
 * Cancel handler that resets showingTrackInfo, the flag the track-info listeners set just before
 * showDialog(2).
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class RadioV2CancelListener implements DialogInterface.OnCancelListener {
    final Radio44629 radio;
    
    RadioV2CancelListener(Radio44629 r) {
        radio = r;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}
