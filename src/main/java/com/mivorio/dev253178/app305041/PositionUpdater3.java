/*
 * Refreshes Radio44613's playback position display once and, while the service plays, posts the
 * activity's positionUpdater again one second later, so the display ticks each second until
 * playback stops.
 */
package com.mivorio.dev253178.app305041;

final class PositionUpdater3 implements Runnable {
    final Radio44613 radio;

    PositionUpdater3(Radio44613 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // With no bound service nothing is updated and nothing is posted again, which ends the
        // loop.
        if (this.radio.audioService != null) {
            int pos;
            if (this.radio.seekBar != null) {
                pos = this.radio.audioService.getPosition();
                // A position of -1 is shown as 0:00 rather than formatted.
                if (pos != -1) {
                    this.radio.seekBar.setProgress(pos);
                    this.radio.setCurrentTime(TimeFormat.format(pos));
                } else {
                    this.radio.seekBar.setProgress(pos);
                    this.radio.setCurrentTime("0:00");
                }
                // isPlaying is checked after the update, so a paused or stopped service gets one
                // last refresh and then no further posts.
                if (this.radio.audioService.isPlaying()) {
                    this.radio.seekBar.postDelayed(this.radio.positionUpdater, 1000);
                }
            } else {
                // Without a seek bar only the time text changes, and the re-post goes through
                // timeCurrent.
                pos = this.radio.audioService.getPosition();
                if (pos != -1) {
                    this.radio.setCurrentTime(TimeFormat.format(pos));
                } else {
                    this.radio.setCurrentTime("0:00");
                }
                if (this.radio.audioService.isPlaying()) {
                    this.radio.timeCurrent.postDelayed(this.radio.positionUpdater, 1000);
                }
            }
        }
    }
}
