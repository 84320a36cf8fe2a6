/*
 * Pushes the service's playback position into the seek bar, if present, and into the time text. It
 * reposts radio.positionUpdater after one second only while the service is playing, so the updates
 * end when playback ends.
 */
package com.mivorio.dev253178.app305041;

final class Radio44616ProgressUpdater implements Runnable 
{
	final Radio44616 radio;
	

	Radio44616ProgressUpdater(Radio44616 self)
	{
		radio = self;
	}
	

	@Override public final void run() 
	{
		if (radio.audioService != null) {						
			if (radio.seekBar != null) {
				int position = radio.audioService.getPosition();
				// A position of -1 means there is no position: the time text shows "0:00", but the
				// seek bar still receives -1.
				if (position != -1) {
					radio.seekBar.setProgress(position);
					radio.setTimeText(TimeFormat.format(position));
				} else {
					radio.seekBar.setProgress(position);
					radio.setTimeText("0:00");
				}
				if (radio.audioService.isPlaying()) {
					radio.seekBar.postDelayed(radio.positionUpdater, 1000 /* ms */);
				}
			} else {
				// When there is no seek bar, reposting goes through timeCurrentView, which must
				// not be null at that point.
				int position = radio.audioService.getPosition();
				if (position != -1) {
					radio.setTimeText(TimeFormat.format(position));
				} else {
					radio.setTimeText("0:00");
				}
				if (radio.audioService.isPlaying()) {
					radio.timeCurrentView.postDelayed(radio.positionUpdater, 1000 /* ms */);
				}
			}
		}			
	}
}
