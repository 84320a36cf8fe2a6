package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlist manager results to the activity. A loaded or expanded list replaces the
 * activity's playlist and gets the saved repeat mode and the activity's playlist mode. It is merged
 * with the service state before the list is shown.
 */
public class Radio44619$PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio44619 activity;

	public Radio44619$PlaylistManagerReceiver(Radio44619 activity) {
		this.activity = activity;
	}

	@Override
		public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.mivorio.dev253178.app305041.Radio44619.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before the playlist is replaced, because it compares the service's list
			// with the old one.
			boolean copyPlaybackState = activity.audioService != null &&
			(activity.audioService.getPlaylist() == null ||
			 activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			final RepeatMode repeatMode = activity.savedRepeatMode();
			final PlaylistMode playMode = activity.getPlaylistMode();
			Playlist loadedList = (Playlist)intent.getParcelableExtra(
					"com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");

			if (loadedList != null) {
				activity.playlist = loadedList;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playMode);
				activity.mergePlaylist(activity.playlist);
				activity.setupList(activity.getListView());
				// Save a copy of the loaded playlist.
				activity.savePlaylist();

				// Hand the playlist to the service if it was playing the old one.
				if (copyPlaybackState) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}

				// Update the UI from the service
				activity.updatePlaybackUi();

				if (activity.audioService != null) {
					// Set the pause button state.
					if (activity.isPlayingPlaylist() &&
							activity.audioService.getState() == PlaybackState.Paused) {
						if (activity.progressIndicator != null) {
							activity.progressIndicator.start();
						}
					}
				}
			}
		}
		else if ("com.mivorio.dev253178.app305041.Radio44619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			// The playlist could not be loaded; expand it instead.
			activity.expandPlaylist();
		}
		else if ("com.mivorio.dev253178.app305041.Radio44619.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			boolean copyPlaybackState = activity.audioService != null &&
			(activity.audioService.getPlaylist() == null ||
			 activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			final RepeatMode repeatMode = activity.savedRepeatMode();
			final PlaylistMode playMode = activity.getPlaylistMode();
			Playlist expandedList = (Playlist)intent.getParcelableExtra(
					"com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");

			if (expandedList != null) {
				activity.playlist = expandedList;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playMode);
				activity.mergePlaylist(activity.playlist);
				activity.setupList(activity.getListView());

				// Hand the playlist to the service if it was playing the old one.
				if (copyPlaybackState) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}

			// Hidden even when no list came back, so the spinner stops on any expansion reply.
			activity.hideRefreshProgress();
		}
		else if ("com.mivorio.dev253178.app305041.Radio44619.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)) {
			// Nothing to do once the playlist is saved.
		}
		else if ("com.mivorio.dev253178.app305041.Radio44619.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusName = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS");

			if (statusName != null) {
				// valueOf throws if the status names no PlaylistStatus.
				PlaylistStatus status = PlaylistStatus.valueOf(statusName);

				switch (status) {
				case ERROR_EXPANDING:
					// Let's hide the progress action.
					activity.hideRefreshProgress();
					break;

				default:
					break;
				}
			}
		}
	}
}
