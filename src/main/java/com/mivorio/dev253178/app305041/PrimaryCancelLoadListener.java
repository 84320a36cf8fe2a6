package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class PrimaryCancelLoadListener implements DialogInterface.OnCancelListener {
   final Radio44638 radio;

   PrimaryCancelLoadListener(Radio44638 owner) {
      this.radio = owner;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      // With no task, cancelling does nothing; otherwise the task is interrupted with cancel(true)
      // and dialog 3 removed.
      if(this.radio.trackInfoTask != null) {
         this.radio.trackInfoTask.cancel(true);
         Radio44638.access$5000(this.radio);
         Radio44638.access$4200(this.radio);
         this.radio.removeDialog(3);
      }

   }
}
