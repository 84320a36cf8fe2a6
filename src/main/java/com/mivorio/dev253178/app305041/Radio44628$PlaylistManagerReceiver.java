/*
 * Applies the playlist manager service's results to the radio screen. A loaded or expanded
 * playlist replaces the activity's playlist and takes the saved repeat mode and the current
 * playlist mode. It is then synced into the audio service and bound to the list. When no cached
 * playlist was loaded, the receiver asks for an expansion, and an expansion error only hides the
 * refresh spinner. Only the loaded path saves the playlist back and refreshes progress. The
 * expanded path hides the spinner whether or not a playlist arrived.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44628$PlaylistManagerReceiver extends BroadcastReceiver {
	/**
	 * Activity whose playlist, list and service this receiver updates.
	 */
	final Radio44628 activity;

	public Radio44628$PlaylistManagerReceiver(Radio44628 act) {
		super();
		this.activity = act;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.mivorio.dev253178.app305041.Radio44628.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before the playlist field is replaced, so it compares the service's
			// playlist with the old one: the service is handed the new playlist only when it has
			// none or was already on this screen's.
			boolean shouldPlay = this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist));
			// A received playlist gets the saved repeat mode and the screen's playlist mode,
			// whatever it was saved with.
			RepeatMode repeatMode = this.activity.savedRepeatMode();
			PlaylistMode playlistMode = this.activity.getPlaylistMode();
			Playlist extraPlaylist = (Playlist) intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
			if (extraPlaylist != null) {
				this.activity.playlist = extraPlaylist;
				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setPlaylistMode(playlistMode);
				this.activity.syncServicePlaylist(this.activity.playlist);
				// Binds the adapter to the new playlist, or swaps the adapter's playlist, and
				// reapplies the saved scroll position.
				this.activity.restoreListState(this.activity.getListView());
				// Writes the received playlist back through the manager's SAVE action under the
				// same file name.
				this.activity.savePlaylist();
				if (shouldPlay) {
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.refresh();
				}
				this.activity.updateProgress();
				// updateProgress sets buttons and text but does not start the blink, so a service
				// paused on this playlist needs it restarted here.
				if (this.activity.audioService != null && this.activity.isPlayingPlaylist()
						&& this.activity.audioService.getState() == PlaybackState.Paused) {
					this.activity.blinkTimeText();
				}
			}
		} else if ("com.mivorio.dev253178.app305041.Radio44628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    		//No playlist was loaded, so expand it.
			this.activity.expandPlaylist();
    	} else if ("com.mivorio.dev253178.app305041.Radio44628.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    		// Same check as for a loaded playlist, taken before the field changes; unlike that
    		// path, the expanded playlist is not saved here.
    		boolean shouldPlay = this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist));
    		RepeatMode repeatMode = this.activity.savedRepeatMode();
    		PlaylistMode playlistMode = this.activity.getPlaylistMode();
			Playlist extraPlaylist = (Playlist) intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
			if (extraPlaylist != null) {
				this.activity.playlist = extraPlaylist;
				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setPlaylistMode(playlistMode);
				this.activity.syncServicePlaylist(this.activity.playlist);
				this.activity.restoreListState(this.activity.getListView());
				if (shouldPlay) {
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.refresh();
				}
			}
			// Runs even when the broadcast carries no playlist, so the spinner started by
			// expandPlaylist stops in every outcome.
			this.activity.hideRefreshProgress();
    	} else if ("com.mivorio.dev253178.app305041.Radio44628.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    		//Cache has been updated, do nothing for now.

    	} else if ("com.mivorio.dev253178.app305041.Radio44628.PlaylistManager.broadcast.ERROR".equals(action)) {
    		String statusText = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS");
    		if (statusText != null) {
    			// Enum.valueOf throws on a status name that is not a PlaylistStatus constant; only
    			// ERROR_EXPANDING has any effect.
    			PlaylistStatus status = Enum.valueOf(PlaylistStatus.class, statusText);
    			switch(status) {
    			case ERROR_EXPANDING:
    				this.activity.hideRefreshProgress();
    				break;
    			default:
    				break;
    			}
    		}
    	}
	}
}
