/*
 * Cancel listener for Radio44628. If a track info task exists, it cancels it with interruption
 * allowed, resets the track info state, hides the refresh progress and removes dialog 3. With no
 * task, it does nothing.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class StationCancelTaskListener implements DialogInterface.OnCancelListener
{
    final Radio44628 radio;
    
    StationCancelTaskListener(final Radio44628 radio44628) {
        this.radio = radio44628;
    }
    
    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (this.radio.trackInfoTask != null) {
            this.radio.trackInfoTask.cancel(true);
            this.radio.resetTrackInfoState();
            this.radio.hideRefreshProgress();
            this.radio.removeDialog(3);
        }
    }
}
