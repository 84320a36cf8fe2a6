/*
 * Shows the service's playback position on the seek bar, when there is one, and always as elapsed
 * text. While the service is playing it reposts positionUpdater after 1000 ms, so updates stop
 * once playback does.
 */
package com.mivorio.dev253178.app305041;

final class ProgressUpdater implements Runnable {

	final Radio44643 radio;

	ProgressUpdater(Radio44643 radio1) {
		radio = radio1;
	}

	@Override
	public final void run() {
		if (radio.audioService != null) {
			if (radio.seekBar != null) {
				int i = radio.audioService.getPosition();
				// A position of -1 displays as 0:00, though the seek bar still receives -1.
				if (i != -1) {
					radio.seekBar.setProgress(i);
					radio.setElapsedTime(TimeFormat.format(i));
				} else {
					radio.seekBar.setProgress(i);
					radio.setElapsedTime("0:00");
				}
				if (radio.audioService.isPlaying())
					radio.seekBar.postDelayed(radio.positionUpdater, 1000L);
			} else {
				int j = radio.audioService.getPosition();
				if (j != -1)
					radio.setElapsedTime(TimeFormat.format(j));
				else
					radio.setElapsedTime("0:00");
				if (radio.audioService.isPlaying())
					radio.currentTimeView.postDelayed(radio.positionUpdater,
							1000L);
			}
		}
	}
}
