/*
 * Updates the seek bar and the time text from the audio service's current position. If playback is
 * still running, it schedules activity.progressUpdater again one second later. The seek bar path
 * and the label-only path differ only in which view posts the next run. No audio service means no
 * update and no reschedule.
 */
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

    @Override
    public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int currentPosition = activity.audioService.getPosition();
                // -1 is treated as having no position: the text becomes "0:00", while the seek bar
                // is still given -1 unchanged. Other values are formatted by TimeFormat.format.
                if (currentPosition != -1) {
                    activity.seekBar.setProgress(currentPosition);
                    activity.setTimeText(TimeFormat.format(currentPosition));
                } else {
                    activity.seekBar.setProgress(currentPosition);
                    activity.setTimeText("0:00");
                }
                if (activity.audioService.isPlaying()) {
                    // Rescheduling happens only while isPlaying is true. After a pause or stop,
                    // the loop ends with the last position still shown.
                    activity.seekBar.postDelayed(activity.progressUpdater, 1000);
                }
            } else {
                int currentPosition = activity.audioService.getPosition();
                if (currentPosition != -1) {
                    activity.setTimeText(TimeFormat.format(currentPosition));
                } else {
                    activity.setTimeText("0:00");
                }
                if (activity.audioService.isPlaying()) {
                    // Without a seek bar, the repost goes through timeCurrentView's handler
                    // instead.
                    activity.timeCurrentView.postDelayed(activity.progressUpdater, 1000);
                }
            }
        }
    }
}
