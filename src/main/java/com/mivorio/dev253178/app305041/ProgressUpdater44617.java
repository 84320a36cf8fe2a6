/*
 * Shows the playback position on the seek bar, if present, and as time text. While the service
 * plays, it reposts positionUpdater every 1000 ms, so the loop stops with playback. Without a
 * service nothing happens.
 */
package com.mivorio.dev253178.app305041;

final class ProgressUpdater44617 implements Runnable
{
	ProgressUpdater44617(Radio44617 radio)
	{
		this.radio = radio;
	}

	public final void run()
	{
		if (radio.audioService != null)
		{
			if (radio.seekBar != null)
			{
				int position = radio.audioService.getPosition();
				// A position of -1 shows "0:00", yet the seek bar still receives -1.
				if (position != -1)
				{
					radio.seekBar.setProgress(position);
					radio.setTimeText(TimeFormat.format(position));
				}
				else
				{
					radio.seekBar.setProgress(position);
					radio.setTimeText("0:00");
				}
				if (radio.audioService.isPlaying())
					radio.seekBar.postDelayed(radio.positionUpdater, 1000);
			}
			else
			{
				int position = radio.audioService.getPosition();
				if (position != -1)
					radio.setTimeText(TimeFormat.format(position));
				else
					radio.setTimeText("0:00");
				// Without a seek bar the repost goes through timeCurrentView, which must then be
				// non-null.
				if (radio.audioService.isPlaying())
					radio.timeCurrentView.postDelayed(radio.positionUpdater, 1000);
			}
		}
	}

	private final Radio44617 radio;
}
