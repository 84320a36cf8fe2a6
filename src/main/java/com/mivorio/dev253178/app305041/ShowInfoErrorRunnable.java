/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev253178.app305041;

import android.widget.Toast;

/**
 * Shows a simple error message.
 *
 */
final class ShowInfoErrorRunnable implements Runnable {
    final Radio44640 activity;

    ShowInfoErrorRunnable(Radio44640 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The activity serves as the Context for the toast.
        Toast.makeText(activity, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();
    }
}
