/*
 * Applies the playlist manager's results to the activity. A loaded or expanded playlist replaces
 * the activity's own, takes the saved repeat mode and the current playlist mode, is attached to
 * the audio service and is shown in the list. A load failure starts an expansion instead, and
 * expansion results or expansion errors hide the refresh spinner.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44634$PlaylistManagerReceiver extends BroadcastReceiver {
    final Radio44634 activity;

	public Radio44634$PlaylistManagerReceiver(Radio44634 activity) {
    	this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean takeOverPlaylist = false;
		String action = intent.getAction();
		if ("com.mivorio.dev253178.app305041.Radio44634.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
			action
			)) {
			// This is decided before activity.playlist is replaced, because the comparison must be
			// against the playlist the service may already be playing. The service takes the new
			// object only if it has no playlist or the same one.
			if (activity.audioService != null &&
					(activity.audioService.getPlaylist() == null ||
					 activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) {
				takeOverPlaylist = true;
			}
    		/* Load or replace activity's playlist */
			RepeatMode repeatMode = activity.savedRepeatMode();
			// getPlaylistMode still reads the old playlist here, so the shuffle setting survives
			// the swap; the incoming playlist's own modes are overwritten.
			PlaylistMode requestedPlaylistMode =
					activity.getPlaylistMode();
		 	Playlist playlist = (Playlist)intent.getParcelableExtra(
		 		"com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST"
		 		);
		 	if (playlist != null) {
		 		activity.playlist = playlist;
		 		activity.playlist.setRepeatMode(
		 			repeatMode
		 			);
		 		activity.playlist.setPlaylistMode(
		 			requestedPlaylistMode
		 			);
		 		activity.attachPlaylist(activity.playlist);
		 		activity.refreshListView(activity.getListView());
		 		// Only the loaded branch saves here; the expand request was already sent with
		 		// SAVE_AFTER_EXPANDING set.
		 		activity.savePlaylist();
		 		if (takeOverPlaylist) {
		 			activity.audioService.setPlaylist(
		 				activity.playlist
		 				);
		 			activity.audioService.refresh();
		 		}
		 		activity.refreshPlayerState();
		 		// A paused service is shown with the progress indicator, which refreshPlayerState
		 		// does not start.
		 		if (activity.audioService != null &&
		 				activity.isPlayingPlaylist() &&
		 				activity.audioService.getState() == PlaybackState.Paused) {
		 			activity.startProgressIndicator();
		 		}
		 	}
		}
        else
	   	if ("com.mivorio.dev253178.app305041.Radio44634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
		    action
		    )) {
	    	// No stored playlist could be loaded, so one is built by expanding the track
	    	// resources.
	    	activity.expandPlaylist();
		}
		else
		if ("com.mivorio.dev253178.app305041.Radio44634.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
	   		action
	   		)) {
			if (activity.audioService != null &&
					(activity.audioService.getPlaylist() == null ||
					 activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) {
				takeOverPlaylist = true;
			}
    		/* Load or replace activity's playlist */
			RepeatMode repeatMode = activity.savedRepeatMode();
			PlaylistMode requestedPlaylistMode =
					activity.getPlaylistMode();
		 	Playlist playlist = (Playlist)intent.getParcelableExtra(
		     	"com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST"
		     	);
		 	if (playlist != null) {
		 		activity.playlist = playlist;
		 		activity.playlist.setRepeatMode(
		 			repeatMode
		 			);
		 		activity.playlist.setPlaylistMode(
		 			requestedPlaylistMode
		 			);
		 		activity.attachPlaylist(activity.playlist);
		 		activity.refreshListView(activity.getListView());
		 		if (takeOverPlaylist) {
		 			activity.audioService.setPlaylist(
		 				activity.playlist
		 				);
		 			activity.audioService.refresh();
		 		}
		 	}
		 	// The spinner is hidden even when the broadcast carried no playlist.
		 	activity.hideRefreshProgress();
   		}
		else
	  	 /* The playlist manager reports a problem */
	    if ("com.mivorio.dev253178.app305041.Radio44634.PlaylistManager.broadcast.ERROR".equals(
	    	action
			)) {
   			String statusString = intent.getStringExtra(
   				"com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS"
   				);
	   		if (statusString != null) {
	   			// STATUS must name a PlaylistStatus constant or valueOf throws; only
	   			// ERROR_EXPANDING changes the screen.
	   			PlaylistStatus status = PlaylistStatus.valueOf(statusString);
	   			switch (status) {
	   			case ERROR_EXPANDING:
			   		 activity.hideRefreshProgress();
	   	   		 break;

	   			default:
			    	 break;
	   			}
	   		}
		}
	}
}
