/*
 * Turns playback broadcasts from the audio service into updates on the radio list screen: track
 * title, play and pause buttons, seek bar, time label and the blinking time. It keeps the activity
 * passed to its constructor and works directly on that activity's package-visible fields and
 * helpers, so it only works alongside that activity. A broadcast is ignored unless the activity's
 * playlist is the one the service is playing. A state change switches on the PlaybackState named
 * in the extra and then redraws the list, so each row's playing indicator follows the service.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio44610$AudioServiceReceiver extends BroadcastReceiver {
	
	public Radio44610$AudioServiceReceiver(final Radio44610 activity) {
		this.activity = activity;
	}

	final Radio44610 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    	    String action = intent.getAction();

    	    // This gate keeps broadcasts about another playlist from overwriting this screen's
    	    // controls.
    	    if (activity.isPlaylistPlaying()) {
			if ("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.STATE");
				intent.getIntExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the exact name of a PlaybackState constant, because
				// valueOf throws on a missing or unknown name.
				PlaybackState state = PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayPauseButtons(true);
						activity.stopTimeBlink();
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setTimeText("0:00");
						break;
					case Stopped:
						activity.resetSeekBar();
						activity.updatePlayPauseButtons(false);
						activity.stopTimeBlink();
		                // On stop the title is cleared, unless it already shows the no-track
		                // placeholder, so that placeholder stays visible.
		                if (activity.statusText != null
		                		&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
		                	activity.setTrackTitle("");
		                }
						break;
					case Playing:
						activity.refreshPlaybackUi();
						activity.updatePlayPauseButtons(true);
						activity.stopTimeBlink();
						break;
					case Paused:
						activity.updatePlayPauseButtons(false);
						activity.startTimeBlink();
						break;
					default:
						break;
				}
				// The cast requires the list adapter to be a BaseAdapter, and notifyDataSetChanged
				// makes the rows redraw for the new state.
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
			} else if ("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// A missing SEEK_POSITION extra reads as 0, which puts the seek bar at the
					// start and formats the time from 0.
					int seekPosition = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
					activity.setTimeText(TimeFormat.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
					activity.setTimeText(TimeFormat.format(seekPosition));
				}
			} else if ("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String statusText = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.NOW_PLAYING_TEXT");
				// A missing or empty text is shown as the no-track placeholder, not as a blank
				// title.
				if (statusText == null || statusText.length() == 0) {
					statusText = activity.getString(R.string.no_track);
				} else {
					if (activity.audioService != null
							&& activity.audioService.getState() == PlaybackState.Stopped
							&& activity.statusText != null
							&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
						// Don't show the new text once playback has stopped
						statusText = "";
					}
				}
				activity.setTrackTitle(statusText);
			} else if ("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do for a track change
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
