/*
 * Each run copies the service's position into the seek bar and the current-time text. While the
 * service is still playing, it reposts itself after 1000 ms on a view, so the updates stop once
 * playback stops.
 */
package com.mivorio.dev253178.app305041;

final class ProgressUpdateRunnable3 implements Runnable
{
  final Radio44623 radio;

  ProgressUpdateRunnable3(final Radio44623 activity)
  {
    radio = activity;
  }

  @Override
  public final void run()
  {
    if(radio.audioService != null)
    {
      if(radio.seekBar != null)
      {
        int position = radio.audioService.getPosition();
        // A position of -1 still goes to the seek bar unchanged, but the text shows "0:00" instead
        // of a formatted time.
        if(position != -1)
        {
          radio.seekBar.setProgress(position);
          radio.setCurrentTime(TimeFormat.format(position));
        } else
        {
          radio.seekBar.setProgress(position);
          radio.setCurrentTime("0:00");
        }
        if(radio.audioService.isPlaying())
          radio.seekBar.postDelayed(radio.progressUpdater, 1000L);
      } else
      {
        Radio44623.getTag();
        int position = radio.audioService.getPosition();
        if(position != -1)
          radio.setCurrentTime(TimeFormat.format(position));
        else
          radio.setCurrentTime("0:00");
        if(radio.audioService.isPlaying())
          radio.currentTimeView.postDelayed(radio.progressUpdater, 1000L);
      }
    }
  }
}
