/*
 * Clears Radio44645's showingTrackInfo flag when the dialog button it is set on is clicked; which
 * button it was is not checked.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class OkClickListener implements DialogInterface.OnClickListener
{
   OkClickListener(Radio44645 parent)
   {
      _this = parent;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which)
   {
      _this.showingTrackInfo = false;
   }
   final Radio44645 _this;
}
