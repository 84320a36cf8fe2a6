/*
 * When a dialog is cancelled and a track-info task exists, this cancels that task with
 * interruption allowed, wipes the collected track info and removes dialog 3.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class CancelLoadOnCancel
    implements android.content.DialogInterface.OnCancelListener
{

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        if(radio.trackInfoTask != null)
        {
            radio.trackInfoTask.cancel(true);
            radio.clearTrackInfo();
            radio.removeDialog(3);
        }
    }

    final Radio44621 radio;

    CancelLoadOnCancel(Radio44621 radio44621)
    {
        radio = radio44621;
    }
}
