/*
 * Applies the playlist manager service's results to the activity. A loaded or expanded playlist
 * replaces activity.playlist, takes over the current repeat and shuffle modes, goes to the audio
 * service through attachPlaylist and is rebuilt into the list. A failed load starts an expansion
 * instead, and an expansion error only removes the progress spinner.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44623$PlaylistManagerReceiver extends BroadcastReceiver {

	final Radio44623 activity;

	public Radio44623$PlaylistManagerReceiver(Radio44623 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev253178.app305041.Radio44623.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before activity.playlist is replaced, so it compares the service's playlist
			// with the old one: the explicit setPlaylist below happens only when the service had
			// no playlist or held this one.
			boolean assign = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			// Both modes are read before the swap, because getPlaylistMode takes its value from
			// activity.playlist.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist newPlaylist = (Playlist) intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.attachPlaylist(activity.playlist);
				activity.setupList(activity.getListView());
				// Only the load path saves here; the expand request already asks the manager to
				// save after expanding.
				activity.savePlaylist();
				if (assign) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				Radio44623.showsVideo();
				Radio44623.showsProgress();
				activity.refreshPlayback();
				// A service left paused on this playlist gets the blinking time display back.
				if (activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getState() == PlaybackState.Paused) {
					activity.startBlinking();
				}
				Radio44623.usesAudioCache();
			}

		} else if ("com.mivorio.dev253178.app305041.Radio44623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// A missing saved playlist falls back to building one from the resource arrays through
			// the manager.
			activity.expandPlaylist();

		} else if ("com.mivorio.dev253178.app305041.Radio44623.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean assign = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist newPlaylist = (Playlist) intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.attachPlaylist(activity.playlist);
				activity.setupList(activity.getListView());
				if (assign) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				Radio44623.usesAudioCache();
			}
			// Runs even when the intent carries no playlist, so the spinner is removed after any
			// expansion reply.
			activity.hideProgress();
		} else if ("com.mivorio.dev253178.app305041.Radio44623.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

		} else if ("com.mivorio.dev253178.app305041.Radio44623.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws IllegalArgumentException if STATUS names no PlaylistStatus
				// constant.
				PlaylistStatus type = PlaylistStatus.valueOf(status);
				switch (type) {
				case ERROR_EXPANDING:
					activity.hideProgress();
					break;
				default:
					break;
				}
			}
		}

	}

}
