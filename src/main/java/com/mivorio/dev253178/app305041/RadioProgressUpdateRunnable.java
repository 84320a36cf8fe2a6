/*
 * Updates Radio44619's seek bar and time text from the audio service's position. While playback
 * continues, it schedules progressUpdater to run again after 1000 ms. If audioService is null,
 * nothing happens and the chain of updates ends.
 */
package com.mivorio.dev253178.app305041;

final class RadioProgressUpdateRunnable implements Runnable {
    final Radio44619 radio;

    public final void run() {
        if(this.radio.audioService!=null) {
            if(this.radio.seekBar!=null) {
                int sec = this.radio.audioService.getPosition();

                // -1 means there is no position: the seek bar still gets -1 while the text falls
                // back to "0:00".
                if(sec!=-1) {
                    this.radio.seekBar.setProgress(sec);
                    this.radio.setTimeText(TimeFormat.format(sec));
                } else {
                    this.radio.seekBar.setProgress(sec);
                    this.radio.setTimeText("0:00");
                }

                if(this.radio.audioService.isPlaying()) {
                    this.radio.seekBar.postDelayed(this.radio.progressUpdater, 1000L);
                }
            } else {
                int sec = this.radio.audioService.getPosition();
                if(sec!=-1) {
                    this.radio.setTimeText(TimeFormat.format(sec));
                } else {
                    this.radio.setTimeText("0:00");
                }
                if(this.radio.audioService.isPlaying()) {
                    // With no seek bar, currentTimeView posts the next update, so it must be
                    // non-null while playing.
                    this.radio.currentTimeView.postDelayed(this.radio.progressUpdater, 1000L);
                }
            }
        }
    }

    RadioProgressUpdateRunnable(Radio44619 activity) {
        this.radio = activity;
    }
}
