/*
 * Self-rescheduling Runnable that shows the player position on Radio44612 once a second while
 * audio plays. With a seek bar it moves the bar and the time text and posts itself on the bar.
 * Without one it updates only the text and posts itself on currentTimeView.
 */
package com.mivorio.dev253178.app305041;

final class PlaybackProgressUpdater implements Runnable {
    final Radio44612 radio;

    PlaybackProgressUpdater(Radio44612 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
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
                // Once isPlaying is false, this run posts nothing and the updates stop.
                if (this.radio.audioService.isPlaying()) {
                    this.radio.seekBar.postDelayed(this.radio.progressUpdater, 1000);
                }
            } else {
                Radio44612.logBinding();
                pos = this.radio.audioService.getPosition();
                if (pos != -1) {
                    this.radio.setCurrentTime(TimeFormat.format(pos));
                } else {
                    this.radio.setCurrentTime("0:00");
                }
                if (this.radio.audioService.isPlaying()) {
                    this.radio.currentTimeView.postDelayed(this.radio.progressUpdater, 1000);
                }
            }
        }
    }
}
