/*
 * Toggles the current-time view between View.VISIBLE (0) and View.INVISIBLE (4), flipping
 * trackInfoEnabled so the next run does the opposite. It does nothing while the view is null.
 */
package com.mivorio.dev253178.app305041;

final class BlinkRunnableAlt implements Runnable
{
   BlinkRunnableAlt(Radio44645 parent)
   {
      radio = parent;
   }

   @Override
   public final void run()
   {
      if (radio.currentTimeView != null)
      {
         if (radio.trackInfoEnabled)
         {
            radio.currentTimeView.setVisibility(0);
         }
         else
         {
            radio.currentTimeView.setVisibility(4);
         }
         radio.trackInfoEnabled = !radio.trackInfoEnabled;
      }
   }
   final Radio44645 radio;
}
