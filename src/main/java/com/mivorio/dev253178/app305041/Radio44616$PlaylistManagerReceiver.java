/*
 * Applies the playlist manager service's results to the list activity. A loaded or expanded
 * playlist replaces activity.playlist, takes the repeat mode saved in preferences and the current
 * shuffle mode, is pointed at the service's track by syncServicePlaylist and is rebound to the
 * list; a loaded one is also saved back. A failed load falls back to an expand request, and both a
 * finished expansion and an expanding error hide the refresh spinner. Whether the service should
 * follow the new playlist is decided by comparing it with the old one, before the old one is
 * replaced.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44616$PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio44616 activity;

	public Radio44616$PlaylistManagerReceiver(Radio44616 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev253178.app305041.Radio44616.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before activity.playlist is replaced. It is true when the service has no
			// playlist or holds one matching the old list, so the service then switches to the new
			// copy.
			boolean syncWithServicePlaylist = (activity.audioService != null &&
					(activity.audioService.getPlaylist() == null
							|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
			// Both modes are read before replacing the playlist, because currentPlaylistMode takes
			// its value from activity.playlist whenever that is set.
			RepeatMode repeatMode = activity.savedRepeatMode();
			PlaylistMode mode = activity.currentPlaylistMode();
			Playlist playlist = intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");

			if (playlist != null) {
				activity.playlist = playlist;

				// Apply repeat and shuffle modes that were selected
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(mode);

				// Point the new playlist to the correct index in the list, if possible
				activity.syncServicePlaylist(activity.playlist);
				
				// First bind the data
				activity.restoreListAdapter(activity.getListView());

				// Then save it out
				activity.savePlaylist();
				if (syncWithServicePlaylist) {
					// If the service playlist is the same as the list playlist, then
                    //	update the service playlist as well
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
				}
				activity.refreshPlaybackUi();

				// A paused service restarts the progress indicator, as the STATE_CHANGED handler
				// does for Paused.
				if (activity.audioService != null && activity.isPlayingPlaylist()) {
					PlaybackState state = activity.audioService.getState();
					if (state == PlaybackState.Paused) {
						if (activity.progressController != null) {
							activity.progressController.start();
						}
					}
				}
			}				
		} else if ("com.mivorio.dev253178.app305041.Radio44616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// A failed load rebuilds the playlist through expandPlaylist, which shows the refresh
			// spinner until PLAYLIST_EXPANDED or an ERROR arrives.
			activity.expandPlaylist();
		} else if ("com.mivorio.dev253178.app305041.Radio44616.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Same sequence as PLAYLIST_LOADED except the save, because expandPlaylist already
			// asks the manager to save after expanding.
			RepeatMode repeatMode = activity.savedRepeatMode();
			boolean syncWithServicePlaylist = (activity.audioService != null &&
					(activity.audioService.getPlaylist() == null
							|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
			PlaylistMode mode = activity.currentPlaylistMode();
			Playlist playlist = intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(mode);

				activity.syncServicePlaylist(activity.playlist);

				activity.restoreListAdapter(activity.getListView());

				if (syncWithServicePlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
				}
			}
			// Runs even when no playlist came back, so the spinner shown by expandPlaylist is
			// removed either way.
			activity.hideRefreshProgress();
		} else if ("com.mivorio.dev253178.app305041.Radio44616.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.mivorio.dev253178.app305041.Radio44616.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusString = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				// valueOf throws for a status name that is not a PlaylistStatus constant; only
				// ERROR_EXPANDING is acted on, and it clears the refresh spinner.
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
