/*
 * Closes dialog 3 of Radio44645 and shows a long toast saying track info could not be got; it must
 * run on the UI thread.
 */
package com.mivorio.dev253178.app305041;

import android.widget.Toast;

final class NoItemPoster implements Runnable
{
   NoItemPoster(Radio44645 parent)
   {
      _this = parent;
   }

   @Override
   public final void run()
   {
      _this.removeDialog(3);
      Toast.makeText(_this, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();
   }
   final Radio44645 _this;
}
