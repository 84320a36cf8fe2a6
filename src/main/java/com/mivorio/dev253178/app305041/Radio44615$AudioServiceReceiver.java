/*
 * Turns playback broadcasts from the audio service into updates of the activity's buttons, title,
 * elapsed time and list rows. Every action is ignored unless isPlayingPlaylist says the service
 * holds this activity's playlist, so playback started from another screen never changes this one.
 * The receiver reads and writes the activity's package-visible fields directly and calls its
 * helpers. The activity creates and registers it in onStart and unregisters and drops it in
 * onStop.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio44615$AudioServiceReceiver extends BroadcastReceiver {

	final Radio44615 activity;

	public Radio44615$AudioServiceReceiver(Radio44615 activity) {
		this.activity = activity;
	}

	/**
	 * Maps the state extra to a PlaybackState by enum name. A missing extra or an unknown name
	 * gives null instead of letting valueOf throw inside the receiver, and onReceive then does
	 * nothing for that broadcast.
	 */
	private static PlaybackState parseState(String text) {
		if (text == null) {
			return null;
		}
		try {
			return PlaybackState.valueOf(text);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Checked on each broadcast rather than once, because the playlist held by the service can
		// change between broadcasts.
		if (activity.isPlayingPlaylist()) {
			if ("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.STATE");
				intent.getIntExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 0);
				PlaybackState state = parseState(stateText);
				if (state == null) {
					return;
				}
				switch (state) {
				case Stopped:
					activity.resetPosition();
					activity.updatePlayPauseButtons(false);
					activity.stopTimeBlinking();
					// The title is cleared only when it shows something other than the no-track
					// text, so that message survives a stop; a null statusText is left as it is.
					if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;
				case Paused:
					activity.updatePlayPauseButtons(false);
					activity.startTimeBlinking();
					break;
				// A new track is starting, so the service's now-playing text is shown and the seek
				// bar and clock go back to zero before any position broadcasts arrive.
				case Preparing:
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					activity.updatePlayPauseButtons(true);
					activity.stopTimeBlinking();
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setElapsedTime("0:00");
					break;
				case Playing:
					activity.refreshPlaybackState();
					activity.updatePlayPauseButtons(true);
					activity.stopTimeBlinking();
					break;
				default:
					break;
				}
				// Rows are redrawn after each recognised state so they follow the new playback
				// state. An unparsable state returns early and never reaches this.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED".equals(action)) {
				// Both branches show the elapsed time; only the seek bar update needs the bar to
				// have been looked up. A missing extra gives position 0.
				if (activity.seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setElapsedTime(TimeFormat.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
					activity.setElapsedTime(TimeFormat.format(position));
				}
			} else if ("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.NOW_PLAYING_TEXT");
				// A missing or empty text falls back to the no-track string. A non-empty text is
				// blanked while the service is stopped and the title already shows other text,
				// matching the Stopped case above.
				if (text == null || text.length() == 0) {
					text = activity.getString(R.string.no_track);
				} else {
					if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped) {
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				activity.setTrackTitle(text);
			} else if ("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED".equals(action)) {
				// A track change needs no update here.
			} else if ("com.mivorio.dev253178.app305041.broadcast.ERROR".equals(action)) {
				// A null message leaves the current title in place.
				String text = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE");
				if (text != null) {
					activity.setTrackTitle(text);
				}
			}
		}
	}
}
