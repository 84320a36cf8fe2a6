/*
 * Applies the playlist manager's answers to the Radio44625 screen. A loaded or expanded playlist
 * replaces the screen's playlist and is handed on to the audio service. A failed load starts an
 * expansion, and an expansion error ends the refresh progress. The receiver keeps only a reference
 * to the screen and reads and writes its fields directly.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44625$PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio44625 radio;

	public Radio44625$PlaylistManagerReceiver(Radio44625 radio) {
		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev253178.app305041.Radio44625.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// This has to be computed before radio.playlist is replaced. The service is restarted
			// with the new list only when it has no playlist or holds the same playlist as the
			// screen's old one, so playback of another list is left alone.
			boolean restart = radio.audioService != null && (radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().isSamePlaylist(radio.playlist));

			RepeatMode repeatMode = radio.savedRepeatMode();
			// The mode is read from the old playlist before the swap, and the repeat mode from
			// preferences, so both carry over to the new list.
			PlaylistMode playlistMode = radio.getPlaylistMode();

			Playlist pl = (Playlist) intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
			if (pl != null) {
				radio.playlist = pl;
				radio.playlist.setRepeatMode(repeatMode);
				radio.playlist.setPlaylistMode(playlistMode);
				Radio44625.syncPlaylist(radio, radio.playlist);
				radio.refreshListAdapter(radio.getListView());
				radio.savePlaylist();

				if (restart) {
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.refresh();
				}
				radio.refreshPlayback();
				if (radio.audioService != null && radio.isPlayingThisPlaylist() && radio.audioService.getState() == PlaybackState.Paused) {
					Radio44625.hideProgressIndicator(radio);
				}
			}
		} else if ("com.mivorio.dev253178.app305041.Radio44625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			radio.expandPlaylist();
		} else if ("com.mivorio.dev253178.app305041.Radio44625.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean restart = radio.audioService != null && (radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().isSamePlaylist(radio.playlist));

			RepeatMode repeatMode = radio.savedRepeatMode();
			PlaylistMode playlistMode = radio.getPlaylistMode();

			Playlist pl = (Playlist) intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
			if (pl != null) {
				radio.playlist = pl;
				radio.playlist.setRepeatMode(repeatMode);
				radio.playlist.setPlaylistMode(playlistMode);
				Radio44625.syncPlaylist(radio, radio.playlist);
				radio.refreshListAdapter(radio.getListView());

				if (restart) {
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.refresh();
				}
			}
			// The progress is hidden even when no playlist came with the broadcast.
			radio.hideRefreshProgress();
		} else if ("com.mivorio.dev253178.app305041.Radio44625.PlaylistManager.broadcast.ERROR".equals(action)) {
			String data = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS");
			if (data != null) {
				// Only ERROR_EXPANDING ends the refresh progress; a status name that is not a
				// PlaylistStatus makes valueOf throw.
				PlaylistStatus status = PlaylistStatus.valueOf(data);
				switch (status) {
				case ERROR_EXPANDING:
					radio.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
