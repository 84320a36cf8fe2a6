/*
 * On dialog cancel, if a track-info task exists, cancels it, clears it, hides the refresh progress
 * and removes dialog 3; with no task nothing happens.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class PrimaryCancelLoadListener implements DialogInterface.OnCancelListener {
   final Radio44638 radio;

   PrimaryCancelLoadListener(Radio44638 owner) {
      this.radio = owner;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      if(this.radio.trackInfoTask != null) {
         this.radio.trackInfoTask.cancel(true);
         this.radio.clearInfoTask();
         this.radio.hideRefreshProgress();
         this.radio.removeDialog(3);
      }

   }
}
