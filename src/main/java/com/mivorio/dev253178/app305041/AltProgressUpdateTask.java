/*
 * Copies the audio service's playback position into the radio screen's seek bar, if one exists,
 * and into its time text. It then posts radio.progressUpdater again after 1000 ms while playback
 * continues. Without a seek bar, the time view does the posting. A position of -1 is shown as
 * 0:00.
 */
package com.mivorio.dev253178.app305041;

final class AltProgressUpdateTask implements Runnable {

	final Radio44627 radio;
	
	AltProgressUpdateTask (Radio44627 radio) {
		this.radio = radio;
	}
	
	public final void run () {
		
		if (radio.audioService != null) {
			
			final int currentPosition;
			
			if (radio.seekBar != null) {
				
				currentPosition = radio.audioService.getPosition();
				
				if (currentPosition != -1) {
					radio.seekBar.setProgress( currentPosition );
					radio.setCurrentTime(TimeFormat.format( currentPosition ));
				} else {
					radio.seekBar.setProgress( currentPosition );
					radio.setCurrentTime("0:00");
				}
			
				if (radio.audioService.isPlaying()) {
					radio.seekBar.postDelayed(radio.progressUpdater, 1000L);
				}
				
			} else {
				
				currentPosition = radio.audioService.getPosition();
				
				if (currentPosition != -1) {
					radio.setCurrentTime(TimeFormat.format( currentPosition ));
				} else {
					radio.setCurrentTime("0:00");
				}
				
				if (radio.audioService.isPlaying()) {
					radio.currentTimeView.postDelayed(radio.progressUpdater, 1000L);
				}
			}
		}
	}
}
