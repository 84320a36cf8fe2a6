/*
 * Refreshes the time text, and the seek bar when there is one, from the audio service position.
 * While playback continues, it reposts the radio's progress updater after one second.
 */
package com.mivorio.dev253178.app305041;

final class ProgressUpdateTask implements Runnable {
	/** The radio we are part of */
	final Radio44456 radio;

	ProgressUpdateTask(final Radio44456 owner) {
		radio = owner;
	}

	public final void run() {
		if (radio.audioService != null) {
			if (radio.seekBar != null) {
				int currentPosition = radio.audioService.getPosition();
				// A position of -1 means no position is known; it is shown as 0:00.
				if (currentPosition != -1) {
					radio.seekBar.setProgress(currentPosition);
					radio.setTimeText(TimeFormat.format(currentPosition));
				}
				else {
					radio.seekBar.setProgress(currentPosition);
					radio.setTimeText("0:00");
				}

				// Once playback stops nothing reposts here, so updates end until something posts
				// the updater again.
				if (radio.audioService.isPlaying()) {
					radio.seekBar.postDelayed(radio.progressUpdater, 1000L);
				}
			}
			else {
				Radio44456.getTag();
				int currentPosition = radio.audioService.getPosition();
				if (currentPosition != -1) {
					radio.setTimeText(TimeFormat.format(currentPosition));
				}
				else {
					radio.setTimeText("0:00");
				}

				if (radio.audioService.isPlaying()) {
					radio.timeView.postDelayed(radio.progressUpdater, 1000L);
				}
			}
		}
	}
}
