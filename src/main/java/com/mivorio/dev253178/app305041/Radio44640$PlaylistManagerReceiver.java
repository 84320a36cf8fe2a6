/*
 * Applies playlist manager broadcasts to the radio activity. A loaded or expanded playlist arrives
 * as a parcel and replaces the activity's playlist; the activity's repeat and shuffle modes are
 * reapplied to it, it is handed to the audio service and list adapter, and the service is
 * refreshed if it was using the old one. A "not loaded" broadcast starts an expansion instead, and
 * an expansion error hides the refresh spinner. The activity registers it in onStart and
 * unregisters it in onStop.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44640$PlaylistManagerReceiver extends BroadcastReceiver {

	final Radio44640 activity;

	public Radio44640$PlaylistManagerReceiver(Radio44640 target) {
		activity = target;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev253178.app305041.Radio44640.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
			// Computed before activity.playlist is replaced, because the check compares against
			// the old playlist: it is true when the service has no playlist yet or already plays
			// this one.
			boolean playlistInUse = (activity.audioService != null && (activity.audioService
					. getPlaylist() == null || activity.audioService . getPlaylist() . isSamePlaylist(
					activity.playlist)));
			
			// Both modes are read before the replacement; getPlaylistMode reads from
			// activity.playlist, so reading it afterwards would return the incoming playlist's
			// mode.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode shuffleMode = activity.getPlaylistMode();
			
			Playlist restoredPlaylist = intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
			if (restoredPlaylist != null) {
				activity.playlist = restoredPlaylist;

				activity.playlist . setRepeatMode(repeatMode);
				activity.playlist . setPlaylistMode(shuffleMode);

				activity . syncServicePlaylist(activity.playlist);
				activity . updateListAdapter(activity . getListView());
				// Only the LOAD result is saved here; expandPlaylist already asks the manager to
				// save after expanding.
				activity . savePlaylist();
				if (playlistInUse) {
					activity.audioService . setPlaylist(activity.playlist);
					activity.audioService . refresh();
				}
				Radio44640.isSeekable();
				Radio44640.isLiveStream();
				activity.updatePlaybackUi();
				// Restores the paused blinking for a freshly loaded playlist that the service is
				// holding in the Paused state.
				if (activity.audioService != null && activity.isPlaylistPlaying()
						&& activity.audioService . getState() == PlaybackState.Paused) {
					activity . startBlinking();
				}
				Radio44640.isCacheEnabled();
			}
		} else if ("com.mivorio.dev253178.app305041.Radio44640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			activity . expandPlaylist();
		} else if ("com.mivorio.dev253178.app305041.Radio44640.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			boolean playlistInUse = (activity.audioService != null && (activity.audioService
					. getPlaylist() == null || activity.audioService . getPlaylist() . isSamePlaylist(
					activity.playlist)));
			
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode shuffleMode = activity.getPlaylistMode();
			
			Playlist restoredPlaylist = intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
			if (restoredPlaylist != null) {
				activity.playlist = restoredPlaylist;

				activity.playlist . setRepeatMode(repeatMode);
				activity.playlist . setPlaylistMode(shuffleMode);

				activity . syncServicePlaylist(activity.playlist);
				activity . updateListAdapter(activity . getListView());
				if (playlistInUse) {
					activity.audioService . setPlaylist(activity.playlist);
					activity.audioService . refresh();
				}
				Radio44640.isCacheEnabled();
			}
			// The spinner is hidden even when the broadcast carries no playlist, so a failed
			// expansion does not leave it spinning.
			activity . hideRefreshProgress();
		} else if (!"com.mivorio.dev253178.app305041.Radio44640.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)
				&& "com.mivorio.dev253178.app305041.Radio44640.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent
					.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws for a status name that is not a PlaylistStatus constant; only
				// ERROR_EXPANDING changes anything.
				PlaylistStatus statusType = PlaylistStatus
						.valueOf(status);
				switch (statusType) {
				case ERROR_EXPANDING:
					activity . hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
