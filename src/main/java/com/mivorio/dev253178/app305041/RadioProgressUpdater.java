/*
 * Periodic task that copies the AudioService position into the seek bar and current-time text of
 * Radio44636, and posts itself again every second while playback continues. Without a seek bar it
 * updates only the text and posts through timeCurrentView.
 */
package com.mivorio.dev253178.app305041;

final class RadioProgressUpdater
	implements Runnable
{
	final Radio44636 activity;

	RadioProgressUpdater(Radio44636 radio44636activity)
	{
		activity = radio44636activity;
	}

	@Override
	public final void run()
	{
		if (activity.audioService != null)
		{
			if (activity.seekBar != null)
			{
				int iSeekPositionMS = activity.audioService.getPosition();
				// A -1 position still goes to setProgress, while the text shows 0:00 in place of a
				// formatted time.
				if (iSeekPositionMS != -1)
				{
					activity.seekBar.setProgress(iSeekPositionMS);
					activity.setTimeText(TimeFormat.format(iSeekPositionMS));
				}
				else
				{
					activity.seekBar.setProgress(iSeekPositionMS);
					activity.setTimeText("0:00");
				}
				// When playback is no longer running, no new post is made and the updates stop.
				if (activity.audioService.isPlaying())
					activity.seekBar.postDelayed(activity.positionUpdater, 1000L);
			}
			else
			{
				Radio44636.getTag();
				int iSeekPositionMS = activity.audioService.getPosition();
				if (iSeekPositionMS != -1)
				{
					activity.setTimeText(TimeFormat.format(iSeekPositionMS));
				}
				else
				{
					activity.setTimeText("0:00");
				}
				if (activity.audioService.isPlaying())
					activity.timeCurrentView.postDelayed(activity.positionUpdater, 1000L);
			}
		}
	}
}
