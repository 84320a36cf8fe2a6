/*
 * Makes the current time view blink: each run shows or hides it and flips the activity's ready
 * flag, so consecutive runs alternate. Nothing happens while currentTimeView is null.
 */
package com.mivorio.dev253178.app305041;

import android.view.View;

/**
 * Toggles the visibility of the current time view.
 *
 */
final class BlinkIndicatorRunnable implements Runnable {
    final Radio44641 activity;

    BlinkIndicatorRunnable(Radio44641 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.currentTimeView != null) {
            if (activity.ready) {
                activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            // Flipping ready after every toggle drives the alternation. With ready true the view
            // is shown and ready becomes false, so the next run hides it.
            activity.ready = !activity.ready;
        }
    }
}
