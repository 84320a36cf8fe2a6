/*
 * Shows or hides the owner's current-time view on each run using unusedFlag, then flips the flag,
 * so repeated runs alternate; nothing happens while the view is null.
 */
package com.mivorio.dev253178.app305041;

final class SecondaryBlinkTask implements Runnable {
   final Radio44639 radio;

   SecondaryBlinkTask(Radio44639 owner) {
      this.radio = owner;
   }

   @Override
   public final void run() {
      if(this.radio.currentTimeView != null) {
         if(this.radio.unusedFlag) {
            // Visibility 0 is View.VISIBLE and 4 is View.INVISIBLE; the flag's current value
            // decides, then it is inverted for the next run.
            this.radio.currentTimeView.setVisibility(0);
         } else {
            this.radio.currentTimeView.setVisibility(4);
         }

         Radio44639 activity = this.radio;
         boolean visible;
         if(!this.radio.unusedFlag) {
            visible = true;
         } else {
            visible = false;
         }

         activity.unusedFlag = visible;
      }

   }
}
