/*
 * Asks the audio service for the play position and shows it in the host's seek bar and current
 * time text. It then posts radio.positionUpdater again one second later while playback continues,
 * giving a once-a-second refresh loop. The loop ends when playback stops, and nothing here starts
 * it again.
 */
package com.mivorio.dev253178.app305041;

/** Updates position in audio file during playback */
final class ProgressUpdateRunnable2 implements Runnable
{

    /* Radio calling methods */
    Radio44620 radio;


    /** Creates new instance using specified Radio */
    ProgressUpdateRunnable2(Radio44620 host)
    {
        radio = host;
    }


    @Override
    public final void run()
    {
        // With no audio service bound, nothing is shown and nothing is rescheduled.
        if(radio.audioService != null)
            if(radio.seekBar != null)
            {
                int streamPosition = radio.audioService.getPosition();
                // A position of -1 shows as 0:00, and the -1 itself is still passed to
                // setProgress.
                if(streamPosition != -1)
                {
                    radio.seekBar.setProgress(streamPosition);
                    radio.setCurrentTime(TimeFormat.format(streamPosition));
                } else
                {
                    radio.seekBar.setProgress(streamPosition);
                    radio.setCurrentTime("0:00");
                }
                if(radio.audioService.isPlaying())
                    radio.seekBar.postDelayed(radio.positionUpdater, 1000L);
            } else
            {
                // Without a seek bar only the time text is updated, and currentTimeView carries
                // the next delayed post.
                Radio44620.getTag();
                int streamPosition = radio.audioService.getPosition();
                if(streamPosition != -1)
                    radio.setCurrentTime(TimeFormat.format(streamPosition));
                else
                    radio.setCurrentTime("0:00");
                if(radio.audioService.isPlaying())
                    radio.currentTimeView.postDelayed(radio.positionUpdater, 1000L);
            }
    }
}
