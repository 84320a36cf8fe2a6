package com.mivorio.dev253178.app305041;

/**
 * Shows elapsed time and reposts progressRunnable after one second, only while playing.
 */
final class Radio44625ProgressRunnable implements Runnable
{
	final Radio44625 radio;

	Radio44625ProgressRunnable(Radio44625 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		if (this.radio.audioService != null)
		{
			if (this.radio.seekBar != null)
			{
				int pos = this.radio.audioService.getPosition();

				// A position of -1 is shown as "0:00".
				if (pos != -1)
				{
					this.radio.seekBar.setProgress(pos);
					this.radio.setCurrentTime(TimeFormat.format(pos));
				}
				else
				{
					this.radio.seekBar.setProgress(pos);
					this.radio.setCurrentTime("0:00");
				}

				// No repost once playback stops or pauses, so the loop ends there.
				if (this.radio.audioService.isPlaying())
					this.radio.seekBar.postDelayed(this.radio.progressRunnable, 1000L);
			}
			else
			{
				// Without a seek bar, only the text is updated, and currentTimeView carries the
				// repost.
				Radio44625.getTag();
				
				int pos = this.radio.audioService.getPosition();
	
				if (pos != -1)
					this.radio.setCurrentTime(TimeFormat.format(pos));
				else
					this.radio.setCurrentTime("0:00");
				
				if (this.radio.audioService.isPlaying())
					this.radio.currentTimeView.postDelayed(this.radio.progressRunnable, 1000L);
			}
		}
	}
}
