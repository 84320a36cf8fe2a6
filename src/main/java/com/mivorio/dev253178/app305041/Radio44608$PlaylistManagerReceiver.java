/*
 * Receives the playlist manager's broadcasts for Radio44608 and installs the resulting playlist in
 * that activity. A loaded or expanded list replaces activity.playlist, gets the saved repeat mode
 * and the current shuffle mode, is pushed to the audio service and shown in the list; a loaded
 * list is also saved back. A not-loaded broadcast starts an expansion, and an expansion result or
 * an expanding error hides the refresh spinner.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44608$PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio44608 activity;

	public Radio44608$PlaylistManagerReceiver(Radio44608 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(
			Context context,
			Intent intent) {
		// Computed before activity.playlist is replaced, so it compares the service's list with
		// the list shown until now; a service with no playlist at all counts as playing this one.
		boolean isPlayingPlaylist = false;
		String action = intent.getAction();
		if ("com.mivorio.dev253178.app305041.Radio44608.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
			// Check whether the service is playing this list
			if (activity.audioService != null
					&& (activity.audioService.getPlaylist() == null || activity.audioService
							.getPlaylist().isSamePlaylist(activity.playlist))) {
				isPlayingPlaylist = true;
			}
			// Both modes are read before the new list is installed, because getShuffleMode reads
			// activity.playlist and would otherwise return the mode stored in the new list.
			RepeatMode defaultRepeatMode = activity.savedRepeatMode();
			PlaylistMode defaultShuffleMode = activity.getShuffleMode();
			Playlist loaded = (Playlist) intent
					.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
			if (null != loaded) {
				activity.playlist = loaded;
				// A loaded list gets the saved repeat mode and the shuffle mode from getShuffleMode,
				// whatever the file stored.
				activity.playlist.setRepeatMode(defaultRepeatMode);
				activity.playlist.setPlaylistMode(defaultShuffleMode);
				// Hands the list to the service while keeping its current track index, or does
				// nothing when the service holds a different playlist.
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				// Saves the list with the modes just applied, so the file matches what is shown.
				activity.savePlaylist();
				if (isPlayingPlaylist) {
					// Repeats the handover without conditions, because syncServicePlaylist returns
					// early when the service's list is not the same playlist as the loaded one,
					// even though it matched the list shown before.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				// Update play button and pause button
				activity.refreshPlaybackUi();
				// A list loaded while the service is paused on it gets the same blinking time the
				// Paused broadcast would give.
				if (null != activity.audioService
						&& activity.isPlayingPlaylist()
						&& activity.audioService.getState() == PlaybackState.Paused) {
					// Update progress timer
					activity.startTimeBlinking();
				}
			}
		} else if ("com.mivorio.dev253178.app305041.Radio44608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			// The playlist was not on the device, must expand it
			activity.expandPlaylist();
		} else if ("com.mivorio.dev253178.app305041.Radio44608.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			// Update Playlist and PlaylistAdapter
			if (activity.audioService != null
					&& (activity.audioService.getPlaylist() == null || activity.audioService
							.getPlaylist().isSamePlaylist(activity.playlist))) {
				isPlayingPlaylist = true;
			}
			RepeatMode defaultRepeatMode = activity.savedRepeatMode();
			PlaylistMode defaultShuffleMode = activity.getShuffleMode();
			Playlist expanded = (Playlist) intent
					.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
			if (null != expanded) {
				activity.playlist = expanded;
				activity.playlist.setRepeatMode(defaultRepeatMode);
				activity.playlist.setPlaylistMode(defaultShuffleMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				// Unlike the loaded path, no save is requested here; expandPlaylist asks the
				// manager to save after expanding.
				if (isPlayingPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			// Runs even when the broadcast carried no playlist, so the spinner never outlives an
			// expansion result.
			activity.hideRefreshProgress();
		} else if (!"com.mivorio.dev253178.app305041.Radio44608.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)
				&& "com.mivorio.dev253178.app305041.Radio44608.PlaylistManager.broadcast.ERROR"
						.equals(action)) {
			String status = intent
					.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws on a status that is not a PlaylistStatus name; only
				// ERROR_EXPANDING acts, by ending the spinner the expansion started.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus) {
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
