/*
 * On cancel, a pending Radio44612 trackInfoTask is cancelled with interruption allowed, the info
 * and loading state are reset, and dialog 3 is removed. With no task, the cancel does nothing
 * here.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class ResultCancelListener implements DialogInterface.OnCancelListener {
    final Radio44612 radio;

    ResultCancelListener(Radio44612 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.radio.trackInfoTask != null) {
            this.radio.trackInfoTask.cancel(true);
            Radio44612.resetInfoState(this.radio);
            Radio44612.clearLoadingState(this.radio);
            this.radio.removeDialog(3);
        }
    }
}
