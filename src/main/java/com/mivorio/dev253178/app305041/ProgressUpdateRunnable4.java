/*
 * Copies the audio service's position into the Radio44628 seek bar and time text, then posts
 * radio.progressUpdater again after one second while the service is playing. When a seek bar
 * exists it is posted through the seek bar, otherwise through timeCurrentView. Nothing happens
 * while audioService is null, and once playback stops the loop ends until it is posted anew.
 */
package com.mivorio.dev253178.app305041;

final class ProgressUpdateRunnable4 implements Runnable
{
    final Radio44628 radio;
    
    ProgressUpdateRunnable4(final Radio44628 radio44628) {
        this.radio = radio44628;
    }
    
    @Override
    public final void run() {
        if (this.radio.audioService != null) {
            if (this.radio.seekBar != null) {
                final int position = this.radio.audioService.getPosition();
                // Position -1 shows "0:00" instead of the text from TimeFormat.format.
                if (position != -1) {
                    this.radio.seekBar.setProgress(position);
                    this.radio.setTimeText(TimeFormat.format(position));
                }
                else {
                    this.radio.seekBar.setProgress(position);
                    this.radio.setTimeText("0:00");
                }
                if (this.radio.audioService.isPlaying()) {
                    // Reposted only while playing. Pausing or stopping ends the once-per-second
                    // cycle.
                    this.radio.seekBar.postDelayed(this.radio.progressUpdater, 1000L);
                }
            }
            else {
                final Radio44628 radio = this.radio;
                // Without a seek bar, only the time text is updated, with the same -1 rule as
                // above.
                final int position2 = this.radio.audioService.getPosition();
                if (position2 != -1) {
                    this.radio.setTimeText(TimeFormat.format(position2));
                }
                else {
                    this.radio.setTimeText("0:00");
                }
                if (this.radio.audioService.isPlaying()) {
                    this.radio.timeCurrentView.postDelayed(this.radio.progressUpdater, 1000L);
                }
            }
        }
    }
}
