/*
 * When Radio44611's loading dialog is cancelled and an info task exists, the task is cancelled
 * with interruption allowed, then clearInfoTask, hideRefreshing and removal of dialog 3 follow.
 * Without a task, nothing happens.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class LoadCancelListener2 implements DialogInterface.OnCancelListener {
    final Radio44611 radio;

    LoadCancelListener2(Radio44611 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.radio.currentTask != null) {
            this.radio.currentTask.cancel(true);
            this.radio.clearInfoTask();
            this.radio.hideRefreshing();
            this.radio.removeDialog(3);
        }
    }
}
