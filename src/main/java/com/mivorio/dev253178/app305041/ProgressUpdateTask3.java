package com.mivorio.dev253178.app305041;

//Runnable that updates the current position pulled from the audio service
final class ProgressUpdateTask3 implements Runnable {
	final Radio44637 activity;
	
	ProgressUpdateTask3(Radio44637 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Reschedules itself every second only while playing; once playback stops the chain ends
		// until posted again.
		if (activity.audioService != null)
		{
			if (activity.seekBar != null)
			{
				//Get the current position
		    	int currentPosition = activity.audioService.getPosition();
		    	// A position of -1 shows 0:00 instead of a formatted time.
		    	if (currentPosition != -1)
		    	{
		    		activity.seekBar.setProgress(currentPosition);
		    		activity.setTimeText(TimeFormat.format(currentPosition));
		    	}
		    	else
		    	{
		    		activity.seekBar.setProgress(currentPosition);
		    		activity.setTimeText("0:00");
		    	}
		    	if (activity.audioService.isPlaying())
		    	{
		    		//Set a job to do this every second
		    		activity.seekBar.postDelayed(activity.positionUpdater, 1000);
		    	}
			}
			else
			{
		    	//Get the current position
		    	int currentPosition = activity.audioService.getPosition();
		    	if (currentPosition != -1)
		    	{
		    		activity.setTimeText(TimeFormat.format(currentPosition));
		    	}
		    	else
		    	{
		    		activity.setTimeText("0:00");
		    	}
		    	if (activity.audioService.isPlaying())
		    	{
		    		//Set a job to do this every second
		    		activity.currentTimeView.postDelayed(activity.positionUpdater, 1000);
		    	}
			}
		}
	}
}
