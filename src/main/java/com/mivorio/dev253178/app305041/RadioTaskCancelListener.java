package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

/** Cancels track info task when the dialog is cancelled */
final class RadioTaskCancelListener implements DialogInterface.OnCancelListener
{

    /* Radio calling methods */
    Radio44619 radio;


    /** Creates new instance using specified Radio */
    RadioTaskCancelListener(Radio44619 host)
    {
        radio = host;
    }


    // Cancel item info task and reset dialog state when dialog is cancelled
    @Override
    public final void onCancel(DialogInterface dialog)
    {
        // With no infoTask, cancelling does nothing here and the resets are skipped.
        if(radio.infoTask != null)
        {
            // Passing true allows the worker thread to be interrupted if the task has already
            // started.
            radio.infoTask.cancel(true);
            radio.resetInfoState();
            radio.hideRefreshProgress();
            radio.removeDialog(3);
        }
        return;
    }
}
