/*
 * Shows the playback service's position on the seek bar, when present, and in the current-time
 * text. While the service is playing it posts radio.positionUpdater again after 1000 ms. Nothing
 * happens while audioService is null.
 */
package com.mivorio.dev253178.app305041;

final class ProgressUpdater5 implements Runnable {
	final Radio44609 radio;
	
	ProgressUpdater5(Radio44609 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		if (radio.audioService != null) {
			if (radio.seekBar != null) {
				int position = radio.audioService.getPosition();
				// A position of -1 shows as 0:00 instead of being formatted. The seek bar is still
				// given -1.
				if (position != -1) {
					radio.seekBar.setProgress(position);
					radio.setCurrentTimeText(TimeFormat.format(position));
				} else {
					radio.seekBar.setProgress(position);
					radio.setCurrentTimeText("0:00");
				}
				if (radio.audioService.isPlaying()) {
					radio.seekBar.postDelayed(radio.positionUpdater, 1000L);
				}
			} else {
				radio.isLoggingEnabled();
				int p = radio.audioService.getPosition();
				if (p != -1) {
					radio.setCurrentTimeText(TimeFormat.format(p));
				} else {
					radio.setCurrentTimeText("0:00");
				}
				if (radio.audioService.isPlaying()) {
					radio.currentTimeView.postDelayed(radio.positionUpdater, 1000L);
				}
			}
		}
	}
}
