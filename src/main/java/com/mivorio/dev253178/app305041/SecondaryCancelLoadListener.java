/*
 * On dialog cancel, if a track-info task exists, cancels it, updates the playback state, hides the
 * refresh progress and removes dialog 3; with no task nothing happens.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class SecondaryCancelLoadListener implements DialogInterface.OnCancelListener {
   final Radio44639 radio;

   SecondaryCancelLoadListener(Radio44639 owner) {
      this.radio = owner;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      if(this.radio.trackInfoTask != null) {
         this.radio.trackInfoTask.cancel(true);
         this.radio.updatePlaybackState();
         this.radio.hideRefreshProgress();
         this.radio.removeDialog(3);
      }

   }
}
