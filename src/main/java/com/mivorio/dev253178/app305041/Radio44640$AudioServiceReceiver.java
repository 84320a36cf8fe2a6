/*
 * Turns audio service broadcasts into updates of the radio activity's controls, title, time text
 * and list rows. It only reacts while the activity's playlist is the one the service is playing,
 * so events about other playlists leave this screen untouched. The activity creates it with itself
 * as the target in onStart and unregisters it in onStop.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio44640$AudioServiceReceiver extends BroadcastReceiver {

	/**
	 * Package-private activity fields such as seekBar, statusText and audioService are read and
	 * written directly from here.
	 */
	final Radio44640 activity;
	
	public Radio44640$AudioServiceReceiver(Radio44640 target) {
		activity = target;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// isPlaylistPlaying is false when the service is unbound, the activity has no playlist, or
		// the service plays a different playlist; every action below is skipped in those cases.
		if (activity . isPlaylistPlaying()) {
			if ("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.STATE");
				intent.getIntExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a state name that is not a
				// PlaybackState constant, and NullPointerException when the STATE extra is
				// missing.
				switch (PlaybackState.valueOf(state)) {
				case Preparing:
					if (activity.audioService != null) {
						activity . setTrackTitle(activity.audioService . getNowPlayingText());
					}
					activity . updatePlayPauseButtons(true);
					activity . stopBlinking();
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity . setTimeText("0:00");
					break;
				case Stopped:
					activity . resetProgress();
					activity . updatePlayPauseButtons(false);
					activity . stopBlinking();
					// The title is blanked only when it is not already the "no track" placeholder,
					// so that placeholder survives a stop.
					if (activity.statusText != null
							&& !activity.statusText.equals(activity
									. getString(R.string.no_track))) {
						activity . setTrackTitle("");
					}
					break;
				case Playing:
					Radio44640.isSeekable();
					Radio44640.isLiveStream();
					activity . updatePlaybackUi();
					activity . updatePlayPauseButtons(true);
					activity . stopBlinking();
					break;
				case Paused:
					activity . updatePlayPauseButtons(false);
					// A paused track makes the elapsed time blink until Preparing, Stopped or
					// Playing calls stopBlinking.
					activity . startBlinking();
					break;
				default:
					break;
				}
				// Rows are redrawn after every state change so the list can mark the current
				// track's new state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					int position = intent.getIntExtra(
							"com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity . setTimeText(TimeFormat.format(position));
				} else {
					Radio44640.isLiveStream();
					int position = intent.getIntExtra(
							"com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
					activity . setTimeText(TimeFormat.format(position));
				}
			} else if ("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				Radio44640.showsNowPlayingText();
				String text = intent
						.getStringExtra("com.mivorio.dev253178.app305041.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the "no track" string. When the service is
				// stopped and the current title is something else, the text becomes "" instead: a
				// late title for a stopped stream clears the display rather than showing stale
				// text.
				if (text == null || text.length() == 0) {
					text = activity.getString(R.string.no_track);
				} else if (activity.audioService != null
						&& activity.audioService . getState() == PlaybackState.Stopped) {
					if (activity.statusText != null
							&& !activity.statusText.equals(activity
									. getString(R.string.no_track))) {
						text = "";
					}
				}
				activity . setTrackTitle(text);
			} else if ("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev253178.app305041.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE");
				if (error != null) {
					activity . setTrackTitle(error);
				}
			}
		}
	}
}
