/*
 * Clears the activity's showingTrackInfo flag when any button of its dialog is clicked, whatever
 * the which value.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class PrimaryDismissClickListener implements DialogInterface.OnClickListener {
   final Radio44638 radio;

   PrimaryDismissClickListener(Radio44638 owner) {
      this.radio = owner;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.radio.showingTrackInfo = false;
   }
}
