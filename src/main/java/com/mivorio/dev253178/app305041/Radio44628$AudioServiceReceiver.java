/*
 * Updates the radio screen's controls from the audio service's broadcasts, but only while that
 * service is playing this screen's own playlist. A state change sets the play and pause buttons,
 * the time text (steady, or blinking when paused), the seek bar and the track title. It then
 * redraws the list so the rows match the new state. Position broadcasts move the seek bar and time
 * text, and now-playing text and error messages replace the title.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio44628$AudioServiceReceiver extends BroadcastReceiver {
 	/**
 	 * Activity whose views and service reference this receiver updates; set once in the
 	 * constructor.
 	 */
 	final Radio44628 activity;
 			
 	public Radio44628$AudioServiceReceiver(Radio44628 act) {
 		super();
 		this.activity = act;
 	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		// Broadcasts about any other playlist are ignored entirely, so a service playing something
		// else leaves this screen's controls untouched.
		if (this.activity.isPlayingPlaylist()) {
    		if ("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED".equals(action)) {
    			final String state = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.STATE");
    			intent.getIntExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 0);
    			// Enum.valueOf throws if the STATE extra is missing or is not a PlaybackState
    			// constant name.
    			final PlaybackState playbackState = Enum.valueOf(PlaybackState.class, state);
    			switch(playbackState) {
    			// Preparing shows the service's now-playing text and resets the seek bar and time
    			// to zero before any position broadcast arrives.
    			case Preparing:
    				if (this.activity.audioService != null) {
    					this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
    				}
					this.activity.updatePlayPauseButtons(true);
					this.activity.showTimeText();
    				if (this.activity.seekBar != null) {
		    			this.activity.seekBar.setProgress(0);
    				}
		    		this.activity.setTimeText("0:00");
    				break;
    			case Playing:
    	    		this.activity.updateProgress();
    				this.activity.updatePlayPauseButtons(true);
    				this.activity.showTimeText();
    				break;
    			// Paused starts the progress timer blinking the time text instead of showing it
    			// steadily.
    			case Paused:
					this.activity.updatePlayPauseButtons(false);
		    		this.activity.blinkTimeText();
    				break;
    			case Stopped:
    				this.activity.resetProgress();
					this.activity.updatePlayPauseButtons(false);
					this.activity.showTimeText();
    	   			// When stopped, the title is cleared unless it already reads the no-track
    	   			// string, so that placeholder stays visible.
    	   			if (this.activity.statusText != null && ! this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
    	   				this.activity.setTrackTitle("");
    	   			}
					break;
    			}
    			// The adapter is notified after every state change, whichever case ran.
    			BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
    			
    		} else if ("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED".equals(action)) {
    			// After onStop clears the seek bar reference, only the time text follows the
    			// position.
    			if (this.activity.seekBar != null) {
	    			final int position = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
					this.activity.seekBar.setProgress(position);
					this.activity.setTimeText(TimeFormat.format(position));
	    		} else {
		    		final int position = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
	    			this.activity.setTimeText(TimeFormat.format(position));
	    		}

    		} else if ("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    			String nowPlayingText = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.NOW_PLAYING_TEXT");
    			// Missing or empty text falls back to the no-track string. Otherwise, while the
    			// service is stopped and the title is not already the placeholder, the title is
    			// blanked instead of showing the new text.
    			if (nowPlayingText == null || nowPlayingText.length() == 0) {
    				nowPlayingText = this.activity.getString(R.string.no_track);
    			} else if (this.activity.audioService != null 
    						&& this.activity.audioService.getState() == PlaybackState.Stopped
    						&& this.activity.statusText != null
       						&& ! this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
					nowPlayingText = "";
    			}
				this.activity.setTrackTitle(nowPlayingText);

    		} else if ("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED".equals(action)) {
    			// Track changes need no handling here.
    		} else if ("com.mivorio.dev253178.app305041.broadcast.ERROR".equals(action)) {
    			final String errorMessage = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE");
    			// A broadcast without a message leaves the title unchanged.
    			if (errorMessage != null) {
    				this.activity.setTrackTitle(errorMessage);
    			}
    		}
		}
	}
}
