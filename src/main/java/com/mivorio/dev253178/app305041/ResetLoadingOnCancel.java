/*
 * Clears showingTrackInfo when a dialog is cancelled, undoing the true value that the track-info
 * listener and runnable set.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class ResetLoadingOnCancel
    implements android.content.DialogInterface.OnCancelListener
{

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        radio.showingTrackInfo = false;
    }

    final Radio44621 radio;

    ResetLoadingOnCancel(Radio44621 radio44621)
    {
        radio = radio44621;
    }
}
