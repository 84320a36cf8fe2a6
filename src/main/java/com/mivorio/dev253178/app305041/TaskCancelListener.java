/*
 * When the loading dialog is cancelled, it cancels the activity's loadingTask (interrupting it if
 * it is running), resets the info state, hides the refresh progress and removes dialog 3; with no
 * loadingTask it does nothing.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class TaskCancelListener implements DialogInterface.OnCancelListener {

    public final void onCancel(DialogInterface dialog) {
        if(this.radio.loadingTask!=null) {
            this.radio.loadingTask.cancel(true);
            this.radio.resetInfoState();
            this.radio.hideRefreshProgress();
            this.radio.removeDialog(3);
        }
    }

    TaskCancelListener(Radio44618 activity) {
        this.radio = activity;
    }

    final Radio44618 radio;
}
