/*
 * Turns the audio service's broadcasts into screen updates on the owning activity. State changes
 * set the play and pause buttons, the time display's progress indicator, the seek bar and the
 * title. Position broadcasts move the seek bar and time text, and title and error broadcasts
 * replace the track title. Every broadcast is dropped while the service is playing a playlist
 * other than the activity's own.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio44634$AudioServiceReceiver extends BroadcastReceiver {

	final Radio44634 activity;

	public Radio44634$AudioServiceReceiver(Radio44634 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		 String action = intent.getAction();
    	 // The check needs a bound audioService; until then isPlayingPlaylist is false and every
    	 // broadcast is ignored.
    	 if (activity.isPlayingPlaylist()) {
	    	 if ("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED".equals(action)) {
	    		 String state = intent.getStringExtra(
    			     "com.mivorio.dev253178.app305041.extra.STATE"
	    		     );
	    		 intent.getIntExtra(
    			     "com.mivorio.dev253178.app305041.extra.PLAYER_TYPE",
    			     0
	    			 );
	    		 // The STATE extra must be the exact name of a PlaybackState constant; valueOf
	    		 // throws for any other string, and for null.
	    		 PlaybackState playbackState = PlaybackState.valueOf(
    			     state
	    			 );
	    		 switch (playbackState) {
	    		 // A new track is starting: the title comes from the service, the pause button is
	    		 // shown and the position is reset to zero.
	    		 case Preparing:
	        		 if (activity.audioService != null) {
		        		 activity.setTrackTitle(
       		    			 activity.audioService.getNowPlayingText()
		        				 );
	        		 }
	        		 activity.updatePlayPauseButtons(true);
	        		 activity.stopProgressIndicator();
	        		 if (activity.seekBar != null) {
	        			 activity.seekBar.setProgress(0);
	        		 }
	        		 activity.setTimeText("0:00");
	        		 break;

	    		 case Stopped:
	    			 activity.resetSeekBar();
	        		 activity.updatePlayPauseButtons(false);
	        		 activity.stopProgressIndicator();
	    			 // The title is blanked only when it isn't already the no-track text, so that
	    			 // placeholder stays visible after a stop.
	    			 if (activity.statusText != null &&
	    			     !activity.statusText.equals(
	    				 activity.getString(
	    					 R.string.no_track
	    					 ))) {
	    				 activity.setTrackTitle("");
	    			 }
	    			 break;

	    		 case Playing:
	        		 // refreshPlayerState also schedules the seek bar updater once the service
	        		 // reports that it is playing.
	        		 activity.refreshPlayerState();
	        		 activity.updatePlayPauseButtons(true);
	        		 activity.stopProgressIndicator();
	        		 break;

	    		 case Paused:
	        		 activity.updatePlayPauseButtons(false);
	        		 // While paused, the time display's progress indicator is started, as
	        		 // showPausedState does.
	        		 activity.startProgressIndicator();
	        		 break;

	    		 default:
	    			 break;
	    		 }
	        	 // Rows are redrawn after any state change so the list shows the current track's
	        	 // new state.
	        	 BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
	        	 if (adapter != null) {
	        		 adapter.notifyDataSetChanged();
	        	 }
    		 }
	    	 else
	    	 if ("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED".equals(
	    		 action
	    		 )) {
	    		 // Without a seek bar the time text is still kept current from the same
	    		 // SEEK_POSITION extra, which defaults to 0.
	    		 if (activity.seekBar != null) {
	    			 int position = intent.getIntExtra(
	    				 "com.mivorio.dev253178.app305041.extra.SEEK_POSITION",
	        			 0
	        			 );
		    		 activity.seekBar.setProgress(position);
		    		 activity.setTimeText(
		    			 TimeFormat.format(position)
		    			 );
	    		 }
	    		 else {
	    			 int position = intent.getIntExtra(
	    				 "com.mivorio.dev253178.app305041.extra.SEEK_POSITION",
	        			 0
	        			 );
	    			 activity.setTimeText(
	    				 TimeFormat.format(position)
	    				 );
	    		 }
	    	 }
	    	 else
	    	 if ("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
	    		 action
		    	 )) {
	    		 String nowPlayingText = intent.getStringExtra(
		    		 "com.mivorio.dev253178.app305041.extra.NOW_PLAYING_TEXT"
		    		 );
	    		 // Missing text shows the no-track placeholder. Otherwise, when the service is
	    		 // stopped and the title isn't already that placeholder, the title is blanked,
	    		 // matching the Stopped case above.
	    		 if (nowPlayingText == null || nowPlayingText.length() == 0) {
	    			 nowPlayingText = activity.getString(R.string.no_track);
	    		 }
        		 else
        		 if (activity.audioService != null &&
        		     activity.audioService.getState() == PlaybackState.Stopped &&
        		     activity.statusText != null &&
        		     !activity.statusText.equals(
        			 activity.getString(R.string.no_track)
        			 )) {
        			 nowPlayingText = "";
        		 }
        		 activity.setTrackTitle(nowPlayingText);
	    	 }
	    	 else
	    	 if ("com.mivorio.dev253178.app305041.broadcast.ERROR".equals(
	    		 action
	    		 )) {
	    		 String error = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE");
	    		 // A null message leaves the current title in place.
	    		 if (error != null) {
	        		 activity.setTrackTitle(error);
	    		 }
	    	 }
		 }
	}
}
