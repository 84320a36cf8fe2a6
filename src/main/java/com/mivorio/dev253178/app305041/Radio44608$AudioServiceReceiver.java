/*
 * Turns broadcasts from the audio service into screen updates on the Radio44608 it was built with,
 * and only while that activity's playlist is the one the service is playing. A state change
 * adjusts the play and pause buttons, the blinking time, the seek bar and the track title, then
 * notifies the list adapter so the highlighted row follows. A position broadcast moves the seek
 * bar and time text, a now-playing broadcast sets the title, and an error broadcast shows its
 * message there. All of this works by reading and writing the activity's fields directly.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio44608$AudioServiceReceiver extends BroadcastReceiver {
	final Radio44608 activity;

	public Radio44608$AudioServiceReceiver(Radio44608 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Update UI for current track
		if (activity.isPlayingPlaylist()) {
			if ("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent
						.getStringExtra("com.mivorio.dev253178.app305041.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 0);

				// valueOf throws if the STATE extra is missing or is not the exact name of a
				// PlaybackState constant, so the sender must pass one of those names.
				PlaybackState state = PlaybackState.valueOf(stateStr);
				switch (state) {
				case Preparing:
					// Update the Textview that shows the title of the
					// currently playing song
					if (activity.audioService != null) {
						// The title comes from the bound service, so it is left unchanged while
						// the service reference is still null.
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					// Update play button and pause button
					activity.updatePlayButtons(true);
					// Update progress timer
					activity.stopTimeBlinking();
					// The seek bar may not have been looked up yet; the time text is reset either
					// way.
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTimeText("0:00");
					break;
				case Stopped:
					// resetSeekBar also looks the seek bar up, so this path works even before
					// anything else has found it.
					activity.resetSeekBar();
					activity.updatePlayButtons(false);
					// Update progress timer
					activity.stopTimeBlinking();
					// The title is blanked only when it does not already read the no-track string,
					// so a no-track message stays visible after a stop.
					if (null != activity.statusText
							&& !activity.statusText.equals(activity
									.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;
				// refreshPlaybackUi also schedules the position updater while the service reports
				// it is playing.
				case Playing:
					// Update the track title, position and buttons
					activity.refreshPlaybackUi();
					// Update play button and pause button
					activity.updatePlayButtons(true);
					// Update progress timer
					activity.stopTimeBlinking();
					break;
				// The current time starts blinking to mark the pause, and stays blinking until a
				// later Preparing, Stopped or Playing state stops it.
				case Paused:
					// Update play button and pause button
					activity.updatePlayButtons(false);
					// Update progress timer
					activity.startTimeBlinking();
					break;
				default:
					break;
				}
				// Update highlighted track row
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				// Runs for every state, including unlisted ones that hit the default case, so the
				// row highlight always catches up.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// With no seek bar yet, only the time text is updated; a missing SEEK_POSITION
				// extra reads as 0 and shows as the start.
				if (activity.seekBar != null) {
					int position = intent.getIntExtra(
							"com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setCurrentTimeText(TimeFormat.format(position));
				} else {
					int position = intent.getIntExtra(
							"com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
					activity.setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlaying = intent
						.getStringExtra("com.mivorio.dev253178.app305041.extra.NOW_PLAYING_TEXT");
				// A missing or empty text becomes the no-track string; a real text is blanked when
				// the service is stopped and the title is not already no-track, so a stopped
				// player shows no stale track name.
				if (null != nowPlaying && nowPlaying.length() != 0) {
					if (activity.audioService != null
							&& activity.audioService.getState() == PlaybackState.Stopped
							&& activity.statusText != null
							&& !activity.statusText.equals(activity
									.getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = activity.getString(R.string.no_track);
				}
				activity.setTrackTitle(nowPlaying);
			} else if (!"com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED"
					.equals(action)
					&& "com.mivorio.dev253178.app305041.broadcast.ERROR"
							.equals(action)) {
				// TRACK_CHANGED is registered for but falls through every branch without effect;
				// only ERROR reaches here, and a missing message leaves the title as it was.
				String status = intent
						.getStringExtra("com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE");
				if (status != null) {
					activity.setTrackTitle(status);
				}
			}
		}
	}
}
