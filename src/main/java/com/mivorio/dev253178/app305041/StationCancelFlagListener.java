/*
 * Cancel listener that clears Radio44628's showingTrackInfo flag, so the flag does not stay set
 * after the dialog is cancelled.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class StationCancelFlagListener implements DialogInterface.OnCancelListener
{
    final Radio44628 radio;
    
    StationCancelFlagListener(final Radio44628 radio44628) {
        this.radio = radio44628;
    }
    
    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.radio.showingTrackInfo = false;
    }
}
