/*
 * Applies results from the playlist manager service to the activity: a loaded or expanded playlist
 * replaces the activity's, a failed load triggers an expansion from resources, and an expansion
 * error hides the refresh spinner. Before swapping lists it decides whether the service should
 * follow, which is only when the service is bound and holds either no playlist or one with the
 * same content as the activity's current one. The user's saved repeat and playlist modes are
 * copied onto each incoming playlist before it is installed, the list adapter is pointed at it,
 * and the playback controls are resynced.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44618$PlaylistManagerReceiver extends BroadcastReceiver {

	final Radio44618 activity;

	public Radio44618$PlaylistManagerReceiver(Radio44618 radio) {
		super();
		activity = radio;
	}

	@Override
	public void onReceive(final Context arg0, final Intent arg1) {
		String action = arg1.getAction();
		
		if ("com.mivorio.dev253178.app305041.Radio44618.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before activity.playlist is replaced, because isSamePlaylist has to compare
			// the service's list with the old one, not with the arriving one.
			boolean expandedPlaylistOverPlaylistService = activity.audioService != null;
			if (expandedPlaylistOverPlaylistService) {
				if (activity.audioService.getPlaylist() != null) {
					// Verify that the loaded playlist is pertinent to
					// AudioService.
					if (!activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
						expandedPlaylistOverPlaylistService = false;
					}
				}
			}
			
			// Both modes are read before the swap: getPlaylistMode reads the activity's playlist,
			// so reading afterwards would return the incoming list's own mode.
			RepeatMode savedRepeatMode = activity.savedRepeatMode();
			PlaylistMode savedPlaylistMode = activity.getPlaylistMode();
			Playlist expandedPlaylist = (Playlist) arg1.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
			if (expandedPlaylist != null) {
				activity.playlist = expandedPlaylist;
				activity.playlist.setRepeatMode(savedRepeatMode);
				activity.playlist.setPlaylistMode(savedPlaylistMode);
				activity.applyPlaylist(activity.playlist);
				activity.setupListAdapter(activity.getListView());
				
				// A loaded playlist is written back at once; the expanded branch below does not
				// save because expandPlaylist asks the manager to save after expanding.
				activity.savePlaylist();

				if (expandedPlaylistOverPlaylistService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				activity.refreshPlaybackUi();
				// If the service is paused on this playlist, blinking restarts so the paused state
				// stays visible after the reload.
				if (activity.audioService != null && activity.isPlaylistPlaying()
						&& activity.audioService.getState() == PlaybackState.Paused) {
					activity.startBlinking();
				}
			}
		} else if ("com.mivorio.dev253178.app305041.Radio44618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No stored playlist was usable, so the activity asks the manager to build one from
			// its resource arrays.
			activity.expandPlaylist();
		} else if ("com.mivorio.dev253178.app305041.Radio44618.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean expandedPlaylistOverPlaylistService = activity.audioService != null;
			if (expandedPlaylistOverPlaylistService) {
				if (activity.audioService.getPlaylist() != null) {
					// Verify that the expanded playlist is pertinent to
					// AudioService.
					if (!activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
						expandedPlaylistOverPlaylistService = false;
					}
				}
			}
			RepeatMode savedRepeatMode = activity.savedRepeatMode();
			PlaylistMode savedPlaylistMode = activity.getPlaylistMode();
			Playlist expandedPlaylist = (Playlist) arg1.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
			if (expandedPlaylist != null) {
				activity.playlist = expandedPlaylist;
				activity.playlist.setRepeatMode(savedRepeatMode);
				activity.playlist.setPlaylistMode(savedPlaylistMode);
				activity.applyPlaylist(activity.playlist);
				activity.setupListAdapter(activity.getListView());					
				if (expandedPlaylistOverPlaylistService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			// The spinner is hidden even when no playlist came with the broadcast.
			activity.hideRefreshProgress();
		} else if ("com.mivorio.dev253178.app305041.Radio44618.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.mivorio.dev253178.app305041.Radio44618.PlaylistManager.broadcast.ERROR".equals(action)) {
			String value = arg1.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS");
			if (value != null) {
				// Enum.valueOf throws for a status name that is not a constant; only
				// ERROR_EXPANDING changes anything.
				PlaylistStatus status = PlaylistStatus.valueOf(value);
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
