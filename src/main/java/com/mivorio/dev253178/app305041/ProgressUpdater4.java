/*
 * Updates Radio44457's seek bar and time text from the audio service's position. While playback
 * continues, it posts the activity's positionUpdater again after 1000 ms, so the refresh loop ends
 * when the service stops playing.
 */
package com.mivorio.dev253178.app305041;

final class ProgressUpdater4 implements Runnable {
    final Radio44457 radio;
    
    ProgressUpdater4(Radio44457 radio) {
        this.radio = radio;
    }

    public final void run() {
        // Until an audio service is bound, a run does nothing and schedules nothing.
        if (radio.audioService != null) {
            if (radio.seekBar != null) {
	            int position = radio.audioService.getPosition();
	            // A position of -1 displays "0:00" rather than a formatted time, while the bar
	            // still receives -1.
	            if (position != -1) {
	                radio.seekBar.setProgress(position);
	                radio.setTimeText(TimeFormat.format(position));
	            } else {
	                radio.seekBar.setProgress(position);
	                radio.setTimeText("0:00");
	            }        
	            if (radio.audioService.isPlaying()) {
	            	radio.seekBar.postDelayed(radio.positionUpdater, 1000);
	            }
	        } else {
	            Radio44457.getTag();
	            int position = radio.audioService.getPosition();
	            if (position != -1) {
	                radio.setTimeText(TimeFormat.format(position));
	            } else {
	                radio.setTimeText("0:00");
	            }        
	            if (radio.audioService.isPlaying()) {
	            	radio.timeCurrent.postDelayed(radio.positionUpdater, 1000);
	            }        	
	        }
        }
    }
}
