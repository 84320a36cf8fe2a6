/*
 * Copies the audio service's playback position into the seek bar, if one exists, and into the
 * current-time text. While the service reports playing, it reposts radio.positionUpdater after
 * 1000 ms, so updates end when playback stops and need a new post to resume. Nothing happens while
 * audioService is null.
 */
package com.mivorio.dev253178.app305041;

/**
 * Progress updater Runnable for Radio44611's position tracking.
 */
final class Radio44611ProgressUpdater implements Runnable {
    final Radio44611 radio;

    Radio44611ProgressUpdater(Radio44611 radio) {
        this.radio = radio;
    }

    public final void run() {
        if (radio.audioService != null) {
            if (radio.seekBar != null) {
                int position = radio.audioService.getPosition();
                // A position of -1 shows "0:00", but the seek bar still receives -1 as its
                // progress.
                if (position != -1) {
                    radio.seekBar.setProgress(position);
                    radio.setCurrentTime(TimeFormat.format(position));
                } else {
                    radio.seekBar.setProgress(position);
                    radio.setCurrentTime("0:00");
                }
                if (radio.audioService.isPlaying()) {
                    radio.seekBar.postDelayed(radio.positionUpdater, 1000L);
                }
            } else {
                // Without a seek bar, the repost goes through currentTimeView instead.
                int position = radio.audioService.getPosition();
                if (position != -1) {
                    radio.setCurrentTime(TimeFormat.format(position));
                } else {
                    radio.setCurrentTime("0:00");
                }
                if (radio.audioService.isPlaying()) {
                    radio.currentTimeView.postDelayed(radio.positionUpdater, 1000L);
                }
            }
        }
    }
}
