/*
 * Periodic task that copies the AudioService position into the seek bar and current-time text of
 * Radio44635, and posts itself again every second while playback continues. Without a seek bar it
 * still updates the time text and posts through timeCurrentView instead.
 */
package com.mivorio.dev253178.app305041;

final class ProgressUpdater8
	implements Runnable
{
	final Radio44635 activity;

	ProgressUpdater8(Radio44635 radio44635activity)
	{
		activity = radio44635activity;
	}

	@Override
	public final void run()
	{
		if (activity.audioService != null)
		{
			if (activity.seekBar != null)
			{
				int iSeekPositionMS = activity.audioService.getPosition();
				// When getPosition returns -1, that value still goes to setProgress, but the text
				// falls back to 0:00.
				if (iSeekPositionMS != -1)
				{
					activity.seekBar.setProgress(iSeekPositionMS);
					Radio44635.setTimeCurrent(activity, TimeFormat.format(iSeekPositionMS));
				}
				else
				{
					activity.seekBar.setProgress(iSeekPositionMS);
					Radio44635.setTimeCurrent(activity, "0:00");
				}
				// Once playback stops or pauses no new post is made, so updates end until
				// positionUpdater is posted again.
				if (activity.audioService.isPlaying())
					activity.seekBar.postDelayed(activity.positionUpdater, 1000L);
			}
			else
			{
				Radio44635.syncServiceState();
				int iSeekPositionMS = activity.audioService.getPosition();
				if (iSeekPositionMS != -1)
				{
					Radio44635.setTimeCurrent(activity, TimeFormat.format(iSeekPositionMS));
				}
				else
				{
					Radio44635.setTimeCurrent(activity, "0:00");
				}
				if (activity.audioService.isPlaying())
					activity.timeCurrentView.postDelayed(activity.positionUpdater, 1000L);
			}
		}
	}
}
