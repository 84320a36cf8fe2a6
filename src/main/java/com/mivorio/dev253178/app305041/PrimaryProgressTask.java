/*
 * Updates the seek bar and current-time text from the service's position, then reposts the
 * activity's progressTask every second while the service is playing, so it repeats until playback
 * stops.
 */
package com.mivorio.dev253178.app305041;

final class PrimaryProgressTask implements Runnable {
   final Radio44638 radio;

   PrimaryProgressTask(Radio44638 owner) {
      this.radio = owner;
   }

   @Override
   public final void run() {
      if(this.radio.audioService != null) {
         if(this.radio.seekBar != null) {
            int position = this.radio.audioService.getPosition();
            // A position of -1 is still passed to the seek bar, but the text shows 0:00 instead of
            // a formatted time.
            if(position != -1) {
               this.radio.seekBar.setProgress(position);
               this.radio.setCurrentTimeText(TimeFormat.format(position));
            } else {
               this.radio.seekBar.setProgress(position);
               this.radio.setCurrentTimeText("0:00");
            }

            if(this.radio.audioService.isPlaying()) {
               this.radio.seekBar.postDelayed(this.radio.progressTask, 1000L);
            }
         } else {
            // Without a seek bar only the text updates, and the repost goes through blinkView,
            // which must then be non-null.
            int position = this.radio.audioService.getPosition();
            if(position != -1) {
               this.radio.setCurrentTimeText(TimeFormat.format(position));
            } else {
               this.radio.setCurrentTimeText("0:00");
            }

            if(this.radio.audioService.isPlaying()) {
               this.radio.blinkView.postDelayed(this.radio.progressTask, 1000L);
            }
         }
      }

   }
}
