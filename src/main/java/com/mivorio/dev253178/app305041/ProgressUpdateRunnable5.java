/*
 * Updates the playback position display once. While the service is playing, it reposts
 * radio.positionUpdater to run again after 1000 ms. With a seek bar it sets the bar and the time
 * text. Without one it sets only the text and posts on currentTimeView. It does nothing when
 * audioService is null.
 */
package com.mivorio.dev253178.app305041;

final class ProgressUpdateRunnable5 implements Runnable {
	final Radio44632 radio;
	
	ProgressUpdateRunnable5(Radio44632 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		if (radio.audioService != null) {
			if (radio.seekBar != null) {
				int currentPosition = radio.audioService.getPosition();
				// A position of -1 shows "0:00", but the seek bar is still given -1.
				if (currentPosition != -1) {
					radio.seekBar.setProgress(currentPosition);
					radio.setTimeText(TimeFormat.format(currentPosition));
				} else {
					radio.seekBar.setProgress(currentPosition);
					radio.setTimeText("0:00");
				}
				// Once playback stops, no repost happens, so the updates end until something posts
				// the updater again.
				if (radio.audioService.isPlaying()) {
					radio.seekBar.postDelayed(radio.positionUpdater, 1000);
				}
			} else {
				Radio44632.getTag();
				int currentPosition = radio.audioService.getPosition();
				if (currentPosition != -1) {
					radio.setTimeText(TimeFormat.format(currentPosition));
				} else {
					radio.setTimeText("0:00");
				}
				if (radio.audioService.isPlaying()) {
					radio.currentTimeView.postDelayed(radio.positionUpdater, 1000);
				}
			}
		}
	}
}
