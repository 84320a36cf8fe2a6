/*
 * Turns playback broadcasts from the audio service into updates of the Radio44625 screen. State
 * changes switch the play and pause buttons, the progress indicator and the seek bar. Position
 * updates move the seek bar and the time text. Title and error broadcasts replace the track title.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio44625$AudioServiceReceiver extends BroadcastReceiver {
	final Radio44625 radio;

	public Radio44625$AudioServiceReceiver(Radio44625 radio) {
		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Broadcasts about another playlist are ignored.
		if (radio.isPlayingThisPlaylist()) {
			if ("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.STATE");
				intent.getIntExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 0);
				// A null or unknown state name makes valueOf throw, so the service has to send an
				// exact PlaybackState name.
				PlaybackState ps = PlaybackState.valueOf(state);
				switch (ps) {
					case Preparing:
						if (radio.audioService != null) {
							radio.setTrackTitle(radio.audioService.getNowPlayingText());
						}
						radio.updatePlayPauseButtons(true);
						Radio44625.showProgressIndicator(radio);

						if (radio.seekBar != null) {
							radio.seekBar.setProgress(0);
						}
						radio.setCurrentTime("0:00");
						break;

					case Stopped:
						Radio44625.resetSeekBar(radio);
						radio.updatePlayPauseButtons(false);
						Radio44625.showProgressIndicator(radio);
						// A no_track title is kept after a stop, and any other title is cleared.
						if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track))) {
							radio.setTrackTitle("");
						}
						break;

					case Playing:
						radio.refreshPlayback();
						radio.updatePlayPauseButtons(true);
						Radio44625.showProgressIndicator(radio);
						break;

					case Paused:
						radio.updatePlayPauseButtons(false);
						Radio44625.hideProgressIndicator(radio);
						break;

					default:
						break;
				}
				// The rows are redrawn after every state change so they are rebuilt from the
				// current playlist data.
				BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED".equals(action))	{
				if (radio.seekBar != null) {
					// Both branches update the time text; whether the seek bar exists decides only
					// whether its progress moves as well.
					int position = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
					radio.seekBar.setProgress(position);
					radio.setCurrentTime(TimeFormat.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
					radio.setCurrentTime(TimeFormat.format(position));
				}
			} else if ("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newText = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.NOW_PLAYING_TEXT");
				// Example: a null or empty text becomes the no_track string. A real title that
				// arrives while the service is Stopped, and while the screen shows some other
				// title, is replaced by an empty string, the same way the Stopped case clears it.
				if (newText != null && newText.length() != 0) {
					if (radio.audioService != null && radio.audioService.getState() == PlaybackState.Stopped
							&& radio.statusText != null
							&& !radio.statusText.equals(radio.getString(R.string.no_track))) {
						newText = "";
					}
				} else {
					newText = radio.getString(R.string.no_track);
				}
				radio.setTrackTitle(newText);
			} else if ("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do when the track changes.
			} else if ("com.mivorio.dev253178.app305041.broadcast.ERROR".equals(action)) {
				String s = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE");
				if (s != null) {
					radio.setTrackTitle(s);
				}
			}
		}
	}
}
