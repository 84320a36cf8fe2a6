/*
 * Updates Radio44645's seek bar and time text from the service's position and posts the activity's
 * progressUpdater again one second later while the service plays, so the display ticks once a
 * second.
 */
package com.mivorio.dev253178.app305041;

final class ProgressUpdater3 implements Runnable
{
   ProgressUpdater3(Radio44645 parent)
   {
      _this = parent;
   }

   @Override
   public final void run()
   {
      if (_this.audioService != null)
      {
         if (_this.seekBar != null)
         {
            int position = _this.audioService.getPosition();
            // A position of -1 is shown as 0:00 instead of a formatted time.
            if (position != -1)
            {
               _this.seekBar.setProgress(position);
               _this.setCurrentTime(TimeFormat.format(position));
            }
            else
            {
               _this.seekBar.setProgress(position);
               _this.setCurrentTime("0:00");
            }
            // isPlaying is checked after the update, so a pause or stop shows its last position
            // and then ends the loop.
            if (_this.audioService.isPlaying())
            {
               _this.seekBar.postDelayed(_this.progressUpdater, 1000);
            }
         }
         else
         {
            Radio44645.getTag();
            // Without a seek bar only the time text changes, and the next post is made on
            // currentTimeView.
            int position = _this.audioService.getPosition();
            if (position != -1)
            {
               _this.setCurrentTime(TimeFormat.format(position));
            }
            else
            {
               _this.setCurrentTime("0:00");
            }
            if (_this.audioService.isPlaying())
            {
               _this.currentTimeView.postDelayed(_this.progressUpdater, 1000);
            }
         }
      }
   }
   final Radio44645 _this;
}
