/*
 * Makes the timeCurrentView blink: each run shows or hides it and then inverts the activity's
 * ready flag. Nothing happens while the view is null.
 */
package com.mivorio.dev253178.app305041;

import android.view.View;

/**
 * Toggles the visibility of the current time view.
 *
 */
final class BlinkRunnable9 implements Runnable {
    final Radio44640 activity;

    BlinkRunnable9(Radio44640 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.timeCurrentView != null) {
            if (activity.ready) {
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            // Inverting ready drives the blink. With ready false the view is hidden and ready
            // becomes true, so the next run shows it again.
            activity.ready = !activity.ready;
        }
    }
}
