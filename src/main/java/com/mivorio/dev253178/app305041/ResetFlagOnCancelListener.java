/*
 * Cancel listener that sets Radio44612.showingTrackInfo back to false, undoing the handlers that
 * set it before dialog 2.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class ResetFlagOnCancelListener implements DialogInterface.OnCancelListener {
    final Radio44612 radio;

    ResetFlagOnCancelListener(Radio44612 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.radio.showingTrackInfo = false;
    }
}
