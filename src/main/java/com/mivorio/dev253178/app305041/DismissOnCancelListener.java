/*
 * Clears Radio44457's showingTrackInfo flag when the dialog is cancelled, for example with the
 * back key, so the activity no longer treats track info as showing.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class DismissOnCancelListener implements DialogInterface.OnCancelListener {
    final Radio44457 radio;
    
    DismissOnCancelListener(Radio44457 radio) {
        this.radio = radio;
    }

    public final void onCancel(DialogInterface dialogInterface) {
        radio.showingTrackInfo = false;
    }
}
