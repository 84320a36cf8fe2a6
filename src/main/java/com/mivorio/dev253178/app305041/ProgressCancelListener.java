/*
 * When the dialog it is set on is cancelled, cancels Radio44645's running track info task with
 * interruption, drops it and removes dialog 3; with no task nothing happens.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class ProgressCancelListener implements DialogInterface.OnCancelListener
{
   ProgressCancelListener(Radio44645 parent)
   {
      _this = parent;
   }

   @Override
   public final void onCancel(DialogInterface dialog)
   {
      if (_this.currentTask != null)
      {
         _this.currentTask.cancel(true);
         _this.dismissTrackInfoTask();
         _this.removeDialog(3);
      }
   }
   final Radio44645 _this;
}
