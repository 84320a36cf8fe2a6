/*
 * Updates Radio44608's seek bar and current-time text from the audio service's position. While the
 * service is playing, it then posts the activity's positionUpdater again after 1000 ms; once
 * playback stops, nothing is reposted and the updates end.
 */
package com.mivorio.dev253178.app305041;

final class ProgressUpdater22 implements Runnable {
    final Radio44608 radio;
    
    ProgressUpdater22(Radio44608 radio) {
        this.radio = radio;
    }

    public final void run() {
        // With no audio service bound, nothing is updated or reposted.
        if (radio.audioService != null) {
            if (radio.seekBar != null) {
	            int position = radio.audioService.getPosition();
	            // A position of -1 shows "0:00" instead of a formatted time, and the bar is still
	            // set to -1.
	            if (position != -1) {
	                radio.seekBar.setProgress(position);
	                radio.setCurrentTimeText(TimeFormat.format(position));
	            } else {
	                radio.seekBar.setProgress(position);
	                radio.setCurrentTimeText("0:00");
	            }        
	            if (radio.audioService.isPlaying()) {
	            	radio.seekBar.postDelayed(radio.positionUpdater, 1000);
	            }
	        } else {
	            Radio44608.getTag();
	            int position = radio.audioService.getPosition();
	            if (position != -1) {
	                radio.setCurrentTimeText(TimeFormat.format(position));
	            } else {
	                radio.setCurrentTimeText("0:00");
	            }        
	            if (radio.audioService.isPlaying()) {
	            	radio.currentTimeView.postDelayed(radio.positionUpdater, 1000);
	            }        	
	        }
        }
    }
}
