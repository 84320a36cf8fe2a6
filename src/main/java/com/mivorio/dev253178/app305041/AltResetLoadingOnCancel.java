/*
 * Clears showingTrackInfo when a dialog is cancelled, undoing the true value that the track-info
 * listeners and runnables set.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class AltResetLoadingOnCancel
    implements android.content.DialogInterface.OnCancelListener
{

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        radio.showingTrackInfo = false;
    }

    final Radio44622 radio;

    AltResetLoadingOnCancel(Radio44622 radio44622)
    {
        radio = radio44622;
    }
}
