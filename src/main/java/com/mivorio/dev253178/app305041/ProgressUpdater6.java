/*
 * Copies the bound audio service's playback position into the seek bar and the time text through
 * setTimeText. While playback continues it posts the activity's positionUpdater again one second
 * later, so the display ticks once per second. When the service is not bound, nothing happens.
 */
package com.mivorio.dev253178.app305041;

final class ProgressUpdater6
    implements Runnable
{

    @Override
    public final void run()
    {
        if(radio.audioService != null)
        {
            if(radio.seekBar != null)
            {
                int j = radio.audioService.getPosition();
                // A position of -1 means no position is known, so the text shows 0:00 instead of a
                // formatted -1.
                if(j != -1)
                {
                    radio.seekBar.setProgress(j);
                    radio.setTimeText(TimeFormat.format(j));
                } else
                {
                    radio.seekBar.setProgress(j);
                    radio.setTimeText("0:00");
                }
                // Once isPlaying() is false no new post is made, and the loop ends until something
                // posts positionUpdater again.
                if(radio.audioService.isPlaying())
                    radio.seekBar.postDelayed(radio.positionUpdater, 1000L);
            } else
            {
                // Without a seek bar only the time text changes.
                int i = radio.audioService.getPosition();
                if(i != -1)
                    radio.setTimeText(TimeFormat.format(i));
                else
                    radio.setTimeText("0:00");
                if(radio.audioService.isPlaying())
                    radio.currentTimeView.postDelayed(radio.positionUpdater, 1000L);
            }
        }
    }

    final Radio44621 radio;

    ProgressUpdater6(Radio44621 radio44621)
    {
        radio = radio44621;
    }
}
