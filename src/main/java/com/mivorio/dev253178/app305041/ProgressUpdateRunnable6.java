package com.mivorio.dev253178.app305041;

/**
 * Refreshes the playback progress seek bar/label every second
 *
 */
final class ProgressUpdateRunnable6 implements Runnable {
    final Radio44640 activity;

    ProgressUpdateRunnable6(Radio44640 activity) {
        this.activity = activity;
    }

    /**
     * Reschedules itself every 1000 ms only while playing. After a pause or stop it must be posted
     * again.
     */
    @Override
    public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int currentPosition = activity.audioService.getCurrentPosition();
                // -1 means the player reports no position; the label then shows "0:00".
                if (currentPosition != -1) {
                    activity.seekBar.setProgress(currentPosition);
                    Radio44640.access$5600(activity, Radio44640.access$2800(currentPosition));
                } else {
                    activity.seekBar.setProgress(currentPosition);
                    Radio44640.access$5600(activity, "0:00");
                }
                if (activity.audioService.isPlaying()) {
                    activity.seekBar.postDelayed(activity.progressUpdater, 1000);
                }
            } else {
                // Without a seek bar the label is still updated, and the time view carries the
                // repost.
                Radio44640.access$3700();
                int currentPosition = activity.audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    Radio44640.access$5600(activity, Radio44640.access$2800(currentPosition));
                } else {
                    Radio44640.access$5600(activity, "0:00");
                }
                if (activity.audioService.isPlaying()) {
                    activity.timeCurrentView.postDelayed(activity.progressUpdater, 1000);
                }
            }
        }
    }
}
