/*
 * Turns playback broadcasts from the audio service into updates of the list activity's controls.
 * Each action is ignored unless isPlayingPlaylist reports that the service holds the activity's
 * playlist. A state change resets or refreshes the seek bar, time text, play/pause buttons and
 * progress indicator, then redraws the list. Position changes move the seek bar and time text.
 * Now-playing text and error messages go to the track title. The receiver reads and writes the
 * activity's fields directly rather than going through accessors.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio44616$AudioServiceReceiver extends BroadcastReceiver {
	/**
	 * Activity whose views and fields this receiver updates; audioService, seekBar,
	 * progressController and statusText are read straight from it.
	 */
	final Radio44616 activity;

	public Radio44616$AudioServiceReceiver(Radio44616 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Broadcasts from a service that is playing some other playlist would otherwise overwrite
		// this screen's controls, so every action is filtered here.
		if (activity.isPlayingPlaylist()) {
			if ("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.STATE");
				intent.getIntExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a name that is not a PlaybackState
				// constant, and NullPointerException when the extra is missing.
				PlaybackState state = PlaybackState.valueOf(stateString);

				switch (state) {
				case Stopped:
					// The seek bar is looked up again when needed because onStop clears the cached
					// reference.
					if (activity.seekBar == null) {
						activity.seekBar = (SeekBar) (activity.findViewById(R.id.seekbar));
					}
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setTimeText("0:00");
					activity.updatePlayPauseButtons(false);
					// Stopping the indicator and making the time view visible are done together,
					// so both steps wait until the time view is known.
					if (activity.progressController != null) {
						if (activity.timeCurrentView != null) {
							activity.progressController.stop();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
					}

					// The title is cleared only when it is not already the no-track text, so that
					// placeholder stays on screen after a stop.
					if (activity.statusText != null && activity.statusText.equals(activity.getString(R.string.no_track)) == false) {
						activity.setTrackTitle("");
					}
					break;
				case Preparing:
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					activity.updatePlayPauseButtons(true);
					if (activity.progressController != null) {
						if (activity.timeCurrentView != null) {
							activity.progressController.stop();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setTimeText("0:00");
					break;
				case Playing:
					// Reloads the title and position from the service and schedules the position
					// updater while playing.
					activity.refreshPlaybackUi();
					activity.updatePlayPauseButtons(true);
					if (activity.progressController != null) {
						if (activity.timeCurrentView != null) {
							activity.progressController.stop();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					break;
				case Paused:
					activity.updatePlayPauseButtons(false);
					if (activity.progressController != null) {
						// Paused is the only state that starts the indicator; every other handled
						// state stops it.
						activity.progressController.start();
					}
					break;
				default:
					break;
				}

				// Every state change, including unhandled ones, rebinds the list rows so anything
				// they draw from the playback state stays current.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED".equals(action)) {
				// Both branches write the time text; only the seek bar update depends on the bar
				// being present, and it receives the raw position while the time text gets the
				// formatted copy.
				if (activity.seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
					String timeString = TimeFormat.format(seekPosition);
					activity.setTimeText(timeString);
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
					String timeString = TimeFormat.format(seekPosition);
					activity.setTimeText(timeString);
				}
			} else if ("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.NOW_PLAYING_TEXT");
				// Missing or empty text falls back to the no-track string.
				if (text == null || text.length() == 0) {
					text = activity.getString(R.string.no_track);
				} else {
					// While the service is stopped, new text becomes an empty title, unless the
					// current title is already the no-track text.
					if (activity.audioService != null &&
							activity.audioService.getState() == PlaybackState.Stopped &&
							activity.statusText != null &&
							activity.statusText.equals(activity.getString(R.string.no_track)) == false) {
						text = "";
					}
				}
				activity.setTrackTitle(text);
			} else if ("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev253178.app305041.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE");
				// An error broadcast without a message leaves the title unchanged.
				if (message != null) {
					activity.setTrackTitle(message);
				}
			}
		}
	}
}
