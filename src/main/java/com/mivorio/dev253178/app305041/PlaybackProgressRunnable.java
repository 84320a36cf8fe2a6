/*
 * Refreshes the seek bar and the elapsed-time label from the audio service's position. It reposts
 * activity.progressUpdater every 1000 ms while playback continues. Without a seek bar, only the
 * label is updated and the repost goes through currentTimeView. Nothing happens while no audio
 * service is set.
 */
package com.mivorio.dev253178.app305041;

final class PlaybackProgressRunnable implements Runnable {
    final Radio44641 activity;

    PlaybackProgressRunnable(Radio44641 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int currentPosition = activity.audioService.getPosition();
                // A position of -1 shows "0:00" as the text, but the seek bar still receives -1.
                // Any other value, for example 65000, is passed to TimeFormat.format.
                if (currentPosition != -1) {
                    activity.seekBar.setProgress(currentPosition);
                    activity.setElapsedTime(TimeFormat.format(currentPosition));
                } else {
                    activity.seekBar.setProgress(currentPosition);
                    activity.setElapsedTime("0:00");
                }
                if (activity.audioService.isPlaying()) {
                    // Rescheduling only while isPlaying is true means a pause or stop ends the
                    // one-second updates until something posts progressUpdater again.
                    activity.seekBar.postDelayed(activity.progressUpdater, 1000);
                }
            } else {
                Radio44641.getTag();
                int currentPosition = activity.audioService.getPosition();
                if (currentPosition != -1) {
                    activity.setElapsedTime(TimeFormat.format(currentPosition));
                } else {
                    activity.setElapsedTime("0:00");
                }
                if (activity.audioService.isPlaying()) {
                    // The label view's handler is used for the repost here because there is no
                    // seek bar to post through.
                    activity.currentTimeView.postDelayed(activity.progressUpdater, 1000);
                }
            }
        }
    }
}
