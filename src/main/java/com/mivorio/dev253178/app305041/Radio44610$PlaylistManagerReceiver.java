/*
 * Handles playlist manager broadcasts for the activity. A loaded or expanded playlist replaces the
 * activity's playlist, a failed load starts an expansion, and an expansion error removes the
 * refresh spinner. For a new playlist the steps run in a fixed order: decide whether to attach it
 * to the service while the old playlist is still set, take the saved repeat mode and the current
 * shuffle mode, keep the service's current track, rebind the list, then hand the playlist to the
 * service. LOADED also saves the playlist and refreshes the playback controls, while EXPANDED
 * hides the progress indicator even if no playlist arrived.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44610$PlaylistManagerReceiver extends BroadcastReceiver {
	
	final Radio44610 activity;
	
	public Radio44610$PlaylistManagerReceiver(final Radio44610 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev253178.app305041.Radio44610.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			
			// Worked out before activity.playlist is replaced, so it compares against the old
			// playlist: attach only when the service has no playlist or holds the one this screen
			// showed.
			boolean attach = (activity.audioService != null
					&& (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
			RepeatMode repeatMode = activity.savedRepeatMode();
			// Read while the old playlist is still set, because currentPlaylistMode prefers
			// activity.playlist and would otherwise return the new playlist's own mode.
			PlaylistMode playlistMode = activity.currentPlaylistMode();
			
			Playlist newPlaylist = intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
			// A missing PLAYLIST extra leaves the current playlist, list and service unchanged.
			if (newPlaylist != null) {
    			activity.playlist = newPlaylist;
    			activity.playlist.setRepeatMode(repeatMode);
    			activity.playlist.setPlaylistMode(playlistMode);
    			
    			// Retain the player state
    			activity.retainPlayerState(activity.playlist);
    			
    			// Restore the list position
    			activity.restoreListPosition(activity.getListView());
    			// Sends the replaced playlist back to the manager's SAVE action, with the modes
    			// just applied.
    			activity.savePlaylist();
    			
    			if (attach) {
    				activity.audioService.setPlaylist(activity.playlist);
        		    activity.audioService.refresh();
    			}
    			activity.refreshPlaybackUi();
    			// The refresh does not start the blinking time, so a paused service playing this
    			// playlist needs it started here.
    			if (activity.audioService != null && activity.isPlaylistPlaying() && activity.audioService.getState() == PlaybackState.Paused) {
    				activity.startTimeBlink();
	        	}
			}
		} else if ("com.mivorio.dev253178.app305041.Radio44610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No saved playlist could be loaded, so one is built by expanding, which also shows
			// the refresh progress.
			activity.expandPlaylist();
		} else if ("com.mivorio.dev253178.app305041.Radio44610.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean attach = (activity.audioService != null
					&& (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
			
			// These must be set before attaching the playlist
		    RepeatMode repeatMode = activity.savedRepeatMode();
		    PlaylistMode playlistMode = activity.currentPlaylistMode();
		    
			Playlist newPlaylist = intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
			if (newPlaylist != null) {
			    activity.playlist = newPlaylist;
    			activity.playlist.setRepeatMode(repeatMode);
    			activity.playlist.setPlaylistMode(playlistMode);
    			
    			// Retain the player state
    			activity.retainPlayerState(activity.playlist);
				
    			// Restore the list position
    			activity.restoreListPosition(activity.getListView());
    			if (attach) {
    				activity.audioService.setPlaylist(activity.playlist);
        		    activity.audioService.refresh();
    			}
			}
			// This runs even when the extra held no playlist, so the spinner started by
			// expandPlaylist is removed either way.
			activity.hideRefreshProgress();
		} else if ("com.mivorio.dev253178.app305041.Radio44610.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing to do once the playlist is saved
		} else if ("com.mivorio.dev253178.app305041.Radio44610.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusText = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS");
			if (statusText != null) {
    			// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
    			// clears the spinner, and any other status is ignored.
    			PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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
