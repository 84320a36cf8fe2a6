/*
 * Handles a cancelled dialog by stopping Radio44457's running track-info task, clearing it and
 * removing dialog 3.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class CancelInfoListener implements DialogInterface.OnCancelListener {
    final Radio44457 radio;
    
    CancelInfoListener(Radio44457 radio) {
        this.radio = radio;
    }

    public final void onCancel(DialogInterface dialog) {
        // With no task in flight nothing happens, and dialog 3 is not removed either.
        if (radio.trackInfoTask != null) {
            // Passing true allows the task's thread to be interrupted.
            radio.trackInfoTask.cancel(true);            
            radio.clearInfoTask();
            radio.removeDialog(3);
        }
    }            
}
