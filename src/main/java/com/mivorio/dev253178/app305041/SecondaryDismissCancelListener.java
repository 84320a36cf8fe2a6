/*
 * Clears the activity's showingTrackInfo flag when the dialog this listener is attached to is
 * cancelled.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class SecondaryDismissCancelListener implements DialogInterface.OnCancelListener {
   final Radio44639 radio;

   SecondaryDismissCancelListener(Radio44639 owner) {
      this.radio = owner;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      this.radio.showingTrackInfo = false;
   }
}
