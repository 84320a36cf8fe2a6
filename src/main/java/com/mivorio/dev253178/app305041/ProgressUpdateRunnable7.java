/*
 * Refreshes the playback position once per run and reposts Radio.progressRunnable after one second
 * while the service is playing, updating the seek bar when present and otherwise only the time
 * text. With audioService null nothing is updated or reposted.
 */
package com.mivorio.dev253178.app305041;

final class ProgressUpdateRunnable7
    implements Runnable {

	ProgressUpdateRunnable7(Radio44642 radio)
	{
		Radio = radio;
	}
	
	public final void run()
	{
		if (Radio.audioService != null
			&& Radio.seekBar != null)
		{
			int position = Radio.audioService.getPosition();
			if (position != -1)
			{
				Radio.seekBar.setProgress(position);
				Radio.setTimeText(TimeFormat.format(position));
			} else
			{
				// A position of -1 is still written to the seek bar, while the text shows 0:00.
				Radio.seekBar.setProgress(position);
				Radio.setTimeText("0:00");
			}
			if (Radio.audioService.isPlaying())
				Radio.seekBar.postDelayed(
					Radio.progressRunnable, 
					1000L);
		} else
		if (Radio.audioService != null
				&& Radio.seekBar == null)
		{
			int position = Radio.audioService.getPosition();
			if (position != -1)
			{
				Radio.setTimeText(TimeFormat.format(position));
			} else
			{
				Radio.setTimeText("0:00");
			}
			// Without a seek bar, timeView carries the repost.
			if (Radio.audioService.isPlaying())
				Radio.timeView.postDelayed(
						Radio.progressRunnable, 
						1000L);
		}
	}

	final Radio44642 Radio;
}
