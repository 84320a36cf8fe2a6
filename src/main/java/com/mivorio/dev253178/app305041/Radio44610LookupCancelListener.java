package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

/**
 * Cancel listener for Radio44610's lookup progress dialog.
 * Cancels the running lookup task.
 */
final class Radio44610LookupCancelListener implements DialogInterface.OnCancelListener {
    final Radio44610 radio;

    Radio44610LookupCancelListener(Radio44610 radio) {
        this.radio = radio;
    }

    /**
     * When itemTask is null this does nothing, not even dismissing the lookup dialog.
     */
    public final void onCancel(DialogInterface dialog) {
        if (radio.itemTask != null) {
            // Cancels the task, clears it, and stops the indicator before the dialog is removed.
            radio.itemTask.cancel(true);
            radio.clearInfoTask();
            radio.hideRefreshProgress();
            radio.removeDialog(3); // lookup progress dialog
        }
    }
}
