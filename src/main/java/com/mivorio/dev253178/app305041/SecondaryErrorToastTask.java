/*
 * Removes dialog 3, then shows a long toast (duration 1 is Toast.LENGTH_LONG) saying track info
 * for the item could not be fetched.
 */
package com.mivorio.dev253178.app305041;

import android.widget.Toast;

final class SecondaryErrorToastTask implements Runnable {
   final Radio44639 radio;

   SecondaryErrorToastTask(Radio44639 owner) {
      this.radio = owner;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, "Unable to get track info for that item.", 1).show();
   }
}
