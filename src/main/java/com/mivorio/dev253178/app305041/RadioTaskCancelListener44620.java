package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

/** Cancels track info task when the dialog is cancelled */
final class RadioTaskCancelListener44620 implements DialogInterface.OnCancelListener
{

    /* Radio calling methods */
    Radio44620 radio;


    /** Creates new instance using specified Radio */
    RadioTaskCancelListener44620(Radio44620 host)
    {
        radio = host;
    }


    // Cancel item info task and reset dialog state when dialog is cancelled
    @Override
    public final void onCancel(DialogInterface dialog)
    {
        // With no loadTask, cancelling does nothing here and clearInfoTask is skipped.
        if(radio.loadTask != null)
        {
            // Passing true allows the worker thread to be interrupted if the task has already
            // started.
            radio.loadTask.cancel(true);
            radio.clearInfoTask();
            radio.removeDialog(3);
        }
        return;
    }
}
