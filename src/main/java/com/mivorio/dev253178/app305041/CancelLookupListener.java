/*
 * Reacts to the dialog being cancelled by cancelling the activity's running task, refreshing the
 * playback UI, hiding the refresh progress and removing dialog 3. If no task is set, it does
 * nothing.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

/**
 * Cancels the running lookup task and closes the progress dialog.
 *
 */
final class CancelLookupListener implements DialogInterface.OnCancelListener {
    final Radio44640 activity;

    CancelLookupListener(Radio44640 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (activity.currentTask != null) {
            activity.currentTask.cancel(true);
            activity.updatePlaybackUi();
            activity.hideRefreshProgress();
            activity.removeDialog(3);
        }
    }
}
