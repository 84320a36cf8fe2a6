/*
 * Shows or hides the owner's blink view on each run and flips the shared flag, so repeated runs
 * alternate; nothing happens while the view is null.
 */
package com.mivorio.dev253178.app305041;

final class PrimaryBlinkTask implements Runnable {
   final Radio44638 radio;

   PrimaryBlinkTask(Radio44638 owner) {
      this.radio = owner;
   }

   @Override
   public final void run() {
      if(this.radio.blinkView != null) {
         if(this.radio.blinkVisible) {
            // Visibility 0 is View.VISIBLE and 4 is View.INVISIBLE; the flag's current value
            // decides, then it is inverted for the next run.
            this.radio.blinkView.setVisibility(0);
         } else {
            this.radio.blinkView.setVisibility(4);
         }

         Radio44638 activity = this.radio;
         boolean visible;
         if(!this.radio.blinkVisible) {
            visible = true;
         } else {
            visible = false;
         }

         activity.blinkVisible = visible;
      }

   }
}
