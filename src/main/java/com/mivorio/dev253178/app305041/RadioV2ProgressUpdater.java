/*
 * Runnable that copies the audio service's position into the seek bar and current-time text. While
 * the service is playing, it reposts radio.progressUpdater one second later, so the display ticks
 * until playback stops. It posts through the seek bar when one exists and through timeCurrentView
 * otherwise. It does nothing while no audio service is bound.
 */
package com.mivorio.dev253178.app305041;

final class RadioV2ProgressUpdater implements Runnable {
    final Radio44629 radio;
    
    RadioV2ProgressUpdater(Radio44629 r) {
        radio = r;
    }

    @Override
    public void run() {
        if (radio.audioService != null) {
            final int pos;
            if (radio.seekBar != null) {
                pos = radio.audioService.getPosition();
                // A position of -1 still goes to setProgress but shows 0:00 as text; any other
                // value is formatted by TimeFormat.format.
                if (pos != -1) {
                    radio.seekBar.setProgress(pos);
                    radio.setCurrentTimeText(TimeFormat.format(pos));
                } else {
                    radio.seekBar.setProgress(pos);
                    radio.setCurrentTimeText("0:00");
                }
                if (radio.audioService.isPlaying()) {
                    // The chain continues only while isPlaying is true; once it stops, a new run
                    // must be posted from elsewhere.
                    radio.seekBar.postDelayed(radio.progressUpdater, 1000);
                }
            } else {
                // Without a seek bar only the text updates; timeCurrentView must be non-null here
                // once playing, since the repost goes through it.
                Radio44629.getTag();
                pos = radio.audioService.getPosition();
                if (pos != -1) {
                    radio.setCurrentTimeText(TimeFormat.format(pos));
                } else {
                    radio.setCurrentTimeText("0:00");
                }
                if (radio.audioService.isPlaying()) {
                    radio.timeCurrentView.postDelayed(radio.progressUpdater, 1000);
                }
            }
        }
    }
}
