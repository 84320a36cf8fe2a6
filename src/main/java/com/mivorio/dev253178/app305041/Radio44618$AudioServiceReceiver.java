/*
 * Mirrors playback broadcasts from the audio service onto the Radio44618 screen, but only while
 * the activity's playlist is the one loaded in the service. The activity constructs it with
 * itself, registers it in onStart for the state, position, now-playing text, track and error
 * actions, and unregisters it in onStop. Each action updates a different part of the screen
 * through the activity's helper methods and package-visible fields.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio44618$AudioServiceReceiver extends BroadcastReceiver {

	final Radio44618 activity;

	public Radio44618$AudioServiceReceiver(Radio44618 radio) {
		super();
		activity = radio;
	}

	@Override
	public void onReceive(final Context arg0, final Intent arg1) {
		String action = arg1.getAction();
		
		// Broadcasts about another playlist are dropped, so a service playing a different list
		// never changes this screen.
		if (activity.isPlaylistPlaying()) {			
			if ("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED".equals(action)) {
				String value = arg1.getStringExtra("com.mivorio.dev253178.app305041.extra.STATE");
				arg1.getIntExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the STATE extra is missing or is not a constant name, so
				// the sender has to supply one.
				PlaybackState state = PlaybackState.valueOf(value);
				switch (state) {
				case Stopped:
					activity.resetSeekBar();
					activity.updatePlayPauseButtons(false);
					activity.stopBlinking();
					// Clearing is skipped when the title already shows the no_track placeholder,
					// so a stop keeps that text instead of blanking it.
					if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;
				case Paused:
					activity.updatePlayPauseButtons(false);
					activity.startBlinking();
					break;
				case Preparing:
					// The now-playing text is read from the service directly because the state
					// broadcast carries no title.
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					activity.updatePlayPauseButtons(true);
					activity.stopBlinking();
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTimeText("0:00");
					break;
				case Playing:
					activity.refreshPlaybackUi();
					activity.updatePlayPauseButtons(true);
					activity.stopBlinking();
					break;
				default:
					break;
				}
				// Redrawn after every state change so rows that depend on play state reflect the
				// new one.
				BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED".equals(action)) {
				// With no seek bar found yet, only the time label follows the SEEK_POSITION extra,
				// which defaults to 0 when absent.
				if (activity.seekBar != null) {
					int value = arg1.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(value);
					activity.setCurrentTimeText(TimeFormat.format(value));
				} else {
					int value = arg1.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
					activity.setCurrentTimeText(TimeFormat.format(value));
				}
			} else if ("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String value = arg1.getStringExtra("com.mivorio.dev253178.app305041.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track placeholder; a real text that
				// arrives while the service is Stopped is blanked instead, unless the title
				// currently shows the placeholder, in which case the text is shown.
				if (value == null || value.length() == 0) {
					value = activity.getString(R.string.no_track);
				} else if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped) {
					if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						value = "";
					}
				}
				activity.setTrackTitle(value);
			} else if ("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev253178.app305041.broadcast.ERROR".equals(action)) {
				// A missing message leaves the current title in place.
				String value = arg1.getStringExtra("com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE");
				if (value != null) {
					activity.setTrackTitle(value);
				}
			}
		}
	}

}
