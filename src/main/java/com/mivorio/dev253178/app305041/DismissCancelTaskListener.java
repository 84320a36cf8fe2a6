/*
 * On cancel, stops a pending track-info task with interruption allowed, has the parent dismiss it
 * and removes dialog 3. With no task, it does nothing.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class DismissCancelTaskListener implements DialogInterface.OnCancelListener
{
   DismissCancelTaskListener(Radio44644 parent)
   {
      _this = parent;
   }

   @Override
   public final void onCancel(DialogInterface dialog)
   {
      if (_this.trackInfoTask != null)
      {
         _this.trackInfoTask.cancel(true);
         _this.dismissTrackInfoTask();
         _this.removeDialog(3);
      }
   }
   final Radio44644 _this;
}
