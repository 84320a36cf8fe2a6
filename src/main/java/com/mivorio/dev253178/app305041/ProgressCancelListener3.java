/*
 * On cancel of its dialog, stops Radio44613's running track info task with interruption, clears
 * it, calls hideRefreshProgress and removes dialog 3. Nothing is done when no task is running.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class ProgressCancelListener3 implements DialogInterface.OnCancelListener {
    final Radio44613 radio;

    ProgressCancelListener3(Radio44613 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.radio.trackInfoTask != null) {
            this.radio.trackInfoTask.cancel(true);
            this.radio.clearInfoTask();
            this.radio.hideRefreshProgress();
            this.radio.removeDialog(3);
        }
    }
}
