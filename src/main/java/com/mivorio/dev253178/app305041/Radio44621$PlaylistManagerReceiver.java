/*
 * Applies playlist-manager results to the Radio44621 activity. A loaded or expanded playlist
 * replaces the activity's list, keeps the shuffle mode in force before the swap and the saved
 * repeat mode, is reconciled with the audio service and redrawn in the list; a loaded one is also
 * saved back. A not-loaded result starts an expansion, and an expanded result or an expansion
 * error hides the refresh spinner.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44621$PlaylistManagerReceiver extends BroadcastReceiver {
	
	final Radio44621 activity;				
					
	public Radio44621$PlaylistManagerReceiver(Radio44621 activity) {
        this.activity = activity;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Radio44621 radio = activity;
		
		String act = intent.getAction();
		if ("com.mivorio.dev253178.app305041.Radio44621.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(act)) {
			
			// Decided before the swap: the service follows the new list only if it had none or was
			// playing the activity's old list.
			boolean updateAudioService = (radio.audioService != null && 
				(radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().isSamePlaylist(radio.playlist)));

			// Read before the swap, because getPlaylistMode reads radio.playlist and would
			// otherwise return the incoming list's mode.
			PlaylistMode oldMode = radio.getPlaylistMode();
			Playlist callbackPlaylist = intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
			if (callbackPlaylist != null) {

				radio.playlist = callbackPlaylist;
				
				// A new playlist keeps the current shuffle mode and the saved repeat mode.
				radio.playlist.setRepeatMode(radio.savedRepeatMode());
				radio.playlist.setPlaylistMode(oldMode);
				
				// Copies the service's current track index and playback state into the new list
				// before the adapter redraws it.
				radio.attachPlaylistToService(radio.playlist);
				
				radio.refreshListAdapter(radio.getListView());
				
				radio.savePlaylist();
				
				if (updateAudioService) {
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.refresh();
				}
					
				radio.updatePlaybackUi();
			
				// Restarts the progress indicator for a paused service, matching what a Paused
				// broadcast does.
				if (radio.audioService != null && radio.isPlaylistPlaying() && radio.audioService.getState() == PlaybackState.Paused) {
					if (radio.progressIndicator != null) {
						radio.progressIndicator.start();
					}
				}
			}
	    }
		else if ("com.mivorio.dev253178.app305041.Radio44621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(act)) {
			radio.expandPlaylist();
		}
		else if ("com.mivorio.dev253178.app305041.Radio44621.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(act)) {
			
			boolean updateAudioService = (radio.audioService != null && 
				(radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().isSamePlaylist(radio.playlist)));
		
			PlaylistMode oldMode = radio.getPlaylistMode();
			Playlist callbackPlaylist = intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
			if (callbackPlaylist != null) {

				radio.playlist = callbackPlaylist;
				
				radio.playlist.setRepeatMode(radio.savedRepeatMode());
				radio.playlist.setPlaylistMode(oldMode);
				
				radio.attachPlaylistToService(radio.playlist);
				
				radio.refreshListAdapter(radio.getListView());
				
				if (updateAudioService) {
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.refresh();
				}
			}
			
			// The spinner is hidden even when the broadcast carries no playlist.
			radio.hideRefreshSpinner();
	    }
		else if ("com.mivorio.dev253178.app305041.Radio44621.PlaylistManager.broadcast.ERROR".equals(act)) {
			String status = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS");
			if (status != null) {
				PlaylistStatus playlistStatus;
				try {
					playlistStatus = PlaylistStatus.valueOf(status);
				}
				catch (IllegalArgumentException e) {
					// An unrecognised status name is ignored.
					return;
				}
				switch (playlistStatus) {
				case ERROR_EXPANDING:
					radio.hideRefreshSpinner();
					break;
				default:
					break;
				}
			}
		}
	}
}
