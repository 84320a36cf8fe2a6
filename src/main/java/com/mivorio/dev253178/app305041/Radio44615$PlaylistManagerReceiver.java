/*
 * Applies results from the playlist manager service to the activity. A loaded or expanded playlist
 * replaces activity.playlist, keeps the repeat and shuffle modes already in use, is passed to the
 * audio service through syncServicePlaylist and is shown in the list. A failed load triggers an
 * expansion, so LOAD followed by EXPAND is the fallback path. A saved broadcast needs no work, and
 * among errors only ERROR_EXPANDING has an effect, hiding the refresh spinner.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44615$PlaylistManagerReceiver extends BroadcastReceiver {

	final Radio44615 activity;

	public Radio44615$PlaylistManagerReceiver(Radio44615 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev253178.app305041.Radio44615.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before activity.playlist is replaced, so isSamePlaylist compares against
			// the old playlist. True when the service has no playlist or holds this activity's
			// one; only then is the service pointed at the new object below.
			boolean wasSynced = (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
			// Both modes are read before the swap, because getPlaylistMode reads activity.playlist
			// first. The incoming playlist's own modes are overwritten with these values.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist loaded = (Playlist) intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
			if (loaded != null) {
				activity.playlist = loaded;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.populateList(activity.getListView());
				// Only the load path saves here; expandPlaylist asks the manager to save after
				// expanding through SAVE_AFTER_EXPANDING.
				activity.savePlaylist();
				if (wasSynced) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				activity.refreshPlaybackState();
				// refreshPlaybackState does not start the blinking, so a paused service gets it
				// restarted here after the reload.
				if (activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getState() == PlaybackState.Paused) {
					activity.startTimeBlinking();
				}
			}
		} else if ("com.mivorio.dev253178.app305041.Radio44615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// expandPlaylist also shows the refresh spinner, which the PLAYLIST_EXPANDED and
			// ERROR_EXPANDING branches below hide again.
			activity.expandPlaylist();
		} else if ("com.mivorio.dev253178.app305041.Radio44615.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean wasSynced = (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist expanded = (Playlist) intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
			if (expanded != null) {
				activity.playlist = expanded;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.populateList(activity.getListView());
				if (wasSynced) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			// Hidden even when the broadcast carries no playlist, so an expansion broadcast always
			// ends the spinner.
			activity.hideRefreshProgress();
		} else if ("com.mivorio.dev253178.app305041.Radio44615.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing to do once the playlist is saved.
		} else if ("com.mivorio.dev253178.app305041.Radio44615.PlaylistManager.broadcast.ERROR".equals(action)) {
			String text = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS");
			if (text != null) {
				PlaylistStatus status;
				// An unknown status name ends handling without throwing from the receiver.
				try {
					status = PlaylistStatus.valueOf(text);
				} catch (IllegalArgumentException e) {
					return;
				}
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
