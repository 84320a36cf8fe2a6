package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

/**
 * Clears the showing-track-info flag when a dialog button is clicked.
 *
 */
final class DismissFlagClickListener implements DialogInterface.OnClickListener {
    final Radio44640 activity;

    DismissFlagClickListener(Radio44640 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any button clears the flag; the value of which is ignored.
        activity.showingTrackInfo = false;
    }
}
