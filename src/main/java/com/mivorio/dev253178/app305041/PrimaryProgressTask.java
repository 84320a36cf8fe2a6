package com.mivorio.dev253178.app305041;

/**
 * Refreshes the seek bar and time label, reposting itself every 1000 ms while the service plays;
 * it stops simply by not reposting.
 */
final class PrimaryProgressTask implements Runnable {
   final Radio44638 radio;

   PrimaryProgressTask(Radio44638 owner) {
      this.radio = owner;
   }

   @Override
   public final void run() {
      if(this.radio.audioService != null) {
         if(this.radio.seekBar != null) {
            int position = this.radio.audioService.getCurrentPosition();
            // -1 means no known position; the label shows "0:00" while the seek bar still receives
            // -1.
            if(position != -1) {
               this.radio.seekBar.setProgress(position);
               Radio44638.access$5600(this.radio, Radio44638.access$2800(position));
            } else {
               this.radio.seekBar.setProgress(position);
               Radio44638.access$5600(this.radio, "0:00");
            }

            if(this.radio.audioService.isPlaying()) {
               this.radio.seekBar.postDelayed(this.radio.progressTask, 1000L);
            }
         } else {
            Radio44638.access$3700();
            int position = this.radio.audioService.getCurrentPosition();
            if(position != -1) {
               Radio44638.access$5600(this.radio, Radio44638.access$2800(position));
            } else {
               Radio44638.access$5600(this.radio, "0:00");
            }

            if(this.radio.audioService.isPlaying()) {
               // With no seek bar, blinkView carries the repost and must be non-null here.
               this.radio.blinkView.postDelayed(this.radio.progressTask, 1000L);
            }
         }
      }

   }
}
