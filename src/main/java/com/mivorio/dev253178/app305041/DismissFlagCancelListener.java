package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

/**
 * Clears the showing-track-info flag when the dialog is cancelled.
 *
 */
final class DismissFlagCancelListener implements DialogInterface.OnCancelListener {
    final Radio44640 activity;

    DismissFlagCancelListener(Radio44640 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // A cancel from the back key or an outside tap must clear the flag, just as a button click
        // does.
        activity.showingTrackInfo = false;
    }
}
