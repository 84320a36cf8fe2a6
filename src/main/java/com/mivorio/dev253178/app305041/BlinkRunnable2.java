/*
 * Toggles the current-time view between View.VISIBLE (0) and View.INVISIBLE (4), flipping blinkOn
 * so the next run does the opposite. It does nothing while the view is null.
 */
package com.mivorio.dev253178.app305041;

final class BlinkRunnable2 implements Runnable
{
   BlinkRunnable2(Radio44644 parent)
   {
      _this = parent;
   }

   @Override
   public final void run()
   {
      if (_this.currentTimeView != null)
      {
         if (_this.blinkOn)
         {
            _this.currentTimeView.setVisibility(0);
         }
         else
         {
            _this.currentTimeView.setVisibility(4);
         }
         _this.blinkOn = !_this.blinkOn;
      }
   }
   final Radio44644 _this;
}
