/*
 * Cancel listener that clears Radio44627's showingTrackInfo flag, so a cancelled dialog no longer
 * counts as showing track info.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class CancelFlagListener implements DialogInterface.OnCancelListener
{
    final Radio44627 radio;
    
    CancelFlagListener(final Radio44627 radio44627) {
        this.radio = radio44627;
    }
    
    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.radio.showingTrackInfo = false;
    }
}
