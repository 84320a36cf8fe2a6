/*
 * Copies the bound audio service's position into the seek bar, when there is one, and into the
 * time text, then posts radio.positionUpdater again after 1000 ms while playback continues.
 */
package com.mivorio.dev253178.app305041;

final class ProgressUpdater7 implements Runnable {
	final Radio44633 radio;

	ProgressUpdater7(Radio44633 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		if (radio.audioService != null) {
			if (radio.seekBar != null) {
				int p = radio.audioService.getPosition();
				// A position of -1 shows 0:00 instead of a formatted time.
				if (p != -1) {
					radio.seekBar.setProgress(p);
					radio.setTimeText(TimeFormat.format(p));
				}	else {
					radio.seekBar.setProgress(p);
					radio.setTimeText("0:00");
				}

				// Once playback stops the reposting chain ends, so the updater must be posted
				// again from elsewhere to resume.
				if (radio.audioService.isPlaying())
					radio.seekBar.postDelayed(radio.positionUpdater, 1000);
			}	else {
				Radio44633.getTag();
				int p = radio.audioService.getPosition();
				if (p != -1)
					radio.setTimeText(TimeFormat.format(p));
				else
					radio.setTimeText("0:00");

				if (radio.audioService.isPlaying())
					radio.currentTimeView.postDelayed(radio.positionUpdater, 1000);
			}
		}

	}

}
