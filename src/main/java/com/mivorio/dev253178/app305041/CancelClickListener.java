/*
 * Clears the Radio44645 screen's showingTrackInfo flag whenever the dialog this listener is
 * registered on is cancelled.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnCancelListener
{
   CancelClickListener(Radio44645 parent)
   {
      _this = parent;
   }

   @Override
   public final void onCancel(DialogInterface dialog)
   {
      _this.showingTrackInfo = false;
   }
   final Radio44645 _this;
}
