/*
 * Turns playback broadcasts from the audio service into updates on the Radio44621 activity's
 * controls, and acts only while that activity's playlist is the one the service is playing. A
 * state change is parsed into a PlaybackState, which sets the play and pause buttons, progress
 * indicator, seek bar and time text, and then redraws the list. Position, now-playing text and
 * error broadcasts each update a single text view. It writes straight into the activity's
 * package-visible fields, which a receiver registered without a handler does on the main thread.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio44621$AudioServiceReceiver extends BroadcastReceiver {
	
	final Radio44621 activity;
				
	public Radio44621$AudioServiceReceiver(Radio44621 activity) {
        this.activity = activity;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Radio44621 radio = activity;
		
		String action = intent.getAction();
		// Broadcasts are dropped while the activity shows a playlist other than the service's, so
		// another list's state never reaches these controls.
		if (radio.isPlaylistPlaying()) {
			
			if ("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.STATE");
				intent.getIntExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 0);
				PlaybackState state = null;
				// A missing state name, or one that valueOf rejects, ends handling at the return
				// below, before the list is redrawn.
				if (stateName != null) {
					try {
						state = PlaybackState.valueOf(stateName);
					}
					catch (IllegalArgumentException e) {
						state = null;
					}
				}
				if (state == null) {
					return;
				}
				switch (state) {
				case Preparing:
					
					if (radio.audioService != null) {
						radio.setTrackTitle(radio.audioService.getNowPlayingText());
					}
					
					// Preparing counts as playing for the buttons, so pause is offered while the
					// track buffers.
					radio.updatePlayButtons(true);
					
					if (radio.progressIndicator != null && radio.currentTimeView != null) {
						radio.progressIndicator.stop();
						radio.currentTimeView.setVisibility(View.VISIBLE);
					}

					if (radio.seekBar != null) {
						radio.seekBar.setProgress(0);
					}
					radio.setTimeText("0:00");

					break;
				case Stopped:
					// The seek bar is looked up again here because onStop clears the cached
					// reference.
					if (radio.seekBar == null) {
						radio.seekBar = (SeekBar)radio.findViewById(R.id.seekbar);
					}
					if (radio.seekBar != null) {
						radio.seekBar.setProgress(0);
					}
					radio.setTimeText("0:00");
					radio.updatePlayButtons(false);
					
					if (radio.progressIndicator != null && radio.currentTimeView != null) {
						radio.progressIndicator.stop();
						radio.currentTimeView.setVisibility(View.VISIBLE);
					}
					
					// Blanks the title unless it already shows the no-track text, which stays
					// visible.
					if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track))) {
						radio.setTrackTitle("");
					}
					break;
				case Playing:
					radio.updatePlaybackUi();
					radio.updatePlayButtons(true);
					if (radio.progressIndicator != null && radio.currentTimeView != null) {
						radio.progressIndicator.stop();
						radio.currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					radio.updatePlayButtons(false);
					// Paused is the only state here that starts the progress indicator; Preparing,
					// Stopped and Playing stop it.
					if (radio.progressIndicator != null) {
						radio.progressIndicator.start();
					}
					break;
				default:
					break;
				}
				
				// redraw the list items to reflect the new state
				BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED".equals(action)) {
				
				// SEEK_POSITION defaults to 0, so a broadcast without it resets the bar and shows
				// the formatted zero position.
				if (radio.seekBar != null) {
					int seekPercent = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
					radio.seekBar.setProgress(seekPercent);
					radio.setTimeText(TimeFormat.format(seekPercent));
				}
				else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
					radio.setTimeText(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				
				String text = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.NOW_PLAYING_TEXT");
    			// An empty or missing text becomes the no-track string; text that arrives while
    			// the service is stopped blanks the title, unless the title already shows
    			// no-track.
    			if (text == null || text.length() == 0) {
					text = radio.getString(R.string.no_track);
				}
				else if (radio.audioService != null && radio.audioService.getState() == PlaybackState.Stopped &&
						radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track))) {
					text = "";
				}
    			radio.setTrackTitle(text);
			}
			else if ("com.mivorio.dev253178.app305041.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE");
				// A null message leaves the current title unchanged.
				if (message != null) {
					radio.setTrackTitle(message);
				}
			}
		}
	}
}
