/*
 * Turns the audio service's broadcasts into updates of the Radio44623 screen: play and pause
 * buttons, elapsed time, seek bar, track title and list rows. It calls the activity's
 * package-level helpers directly and acts only while isPlayingPlaylist holds, so while the service
 * plays some other playlist the screen is left untouched. Each action string selects one branch,
 * and its extras are read under the matching extra keys.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio44623$AudioServiceReceiver extends BroadcastReceiver {

	final Radio44623 activity;

	public Radio44623$AudioServiceReceiver(Radio44623 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (activity.isPlayingPlaylist()) {
			if ("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.STATE");
				intent.getIntExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 0);
				// PlaybackState.valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException when the STATE extra is missing.
				PlaybackState state = PlaybackState.valueOf(stateString);
				switch (state) {
				case Preparing:
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					activity.updatePlayPause(true);
					activity.stopBlinking();
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTime("0:00");
					break;
				case Stopped:
					activity.resetProgress();
					activity.updatePlayPause(false);
					activity.stopBlinking();
					// The title is blanked only when it doesn't already show the no-track text, so
					// a stop keeps that message visible.
					if (activity.statusText != null && ! activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;
				case Playing:
					Radio44623.showsVideo();
					Radio44623.showsProgress();
					activity.refreshPlayback();
					activity.updatePlayPause(true);
					activity.stopBlinking();
					break;
				case Paused:
					activity.updatePlayPause(false);
					activity.startBlinking();
					break;
				default:
					break;
				}
				// Rows are redrawn after every state change so the list reflects the new playback
				// state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setCurrentTime(TimeFormat.format(position));
				} else {
					Radio44623.showsProgress();
					int position = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
					activity.setCurrentTime(TimeFormat.format(position));
				}
			} else if ("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				Radio44623.showsNowPlayingText();
				String text = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.NOW_PLAYING_TEXT");

				// Null or empty text becomes the no-track string; non-empty text is replaced with
				// an empty title when the service is stopped, unless the title already shows
				// no-track.
				if (text == null || text.length() == 0) {
					text = activity.getString(R.string.no_track);
				} else if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped) {
					if (activity.statusText != null && ! activity.statusText.equals(activity.getString(R.string.no_track))) {
						text = "";
					}
				}
				activity.setTrackTitle(text);

			} else if ("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev253178.app305041.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE");
				// A missing error message leaves the current title in place.
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}

		}

	}

}
