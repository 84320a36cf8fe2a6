/*
 * Cancel listener for Radio44627 that stops a pending track info task, resets the track info
 * state, hides the refresh progress and removes dialog 3.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class CancelTaskListener3 implements DialogInterface.OnCancelListener
{
    final Radio44627 radio;
    
    CancelTaskListener3(final Radio44627 radio44627) {
        this.radio = radio44627;
    }
    
    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // With no task present nothing happens, and dialog 3 is not removed here. cancel(true)
        // allows the task's thread to be interrupted.
        if (this.radio.trackInfoTask != null) {
            this.radio.trackInfoTask.cancel(true);
            this.radio.resetTrackInfoState();
            this.radio.hideRefreshProgress();
            this.radio.removeDialog(3);
        }
    }
}
