/*
 * Broadcast receiver that applies Radio44633_PlaylistManager results to the Radio44633 activity. A
 * loaded or expanded playlist replaces activity.playlist and inherits the saved repeat mode and
 * the current playlist mode. It is then handed to the audio service and the list adapter. A failed
 * load starts an expansion, and an expansion or expansion error hides the refresh progress. The
 * activity registers it in onStart and unregisters it in onStop, so results that arrive while the
 * activity is stopped are not seen here.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44633$PlaylistManagerReceiver extends BroadcastReceiver {
	
	/** The activity to notify */
	final Radio44633 activity;

	public Radio44633$PlaylistManagerReceiver(final Radio44633 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		final String action = intent.getAction();

		if ("com.mivorio.dev253178.app305041.Radio44633.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// Computed before activity.playlist is replaced, because afterwards the comparison
			// would be made against the new object. The service counts as playing this playlist
			// when it has no playlist at all or isSamePlaylist matches.
			final boolean isAudioServicePlaylist = (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
			// Repeat mode comes from shared preferences and playlist mode from the old playlist
			// (getPlaylistMode reads activity.playlist first), so both survive the swap.
			final RepeatMode repeatMode = activity.savedRepeatMode();
			final PlaylistMode playlistMode = activity.getPlaylistMode();
			// A missing playlist extra leaves the activity's playlist, adapter and service
			// untouched.
			Playlist loadedPlaylist = (Playlist) intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
			if (loadedPlaylist != null)
			{
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				// attachPlaylistToService returns early when the service holds a different
				// playlist. The explicit setPlaylist below then repeats the hand-over only in the
				// case captured above.
				activity.attachPlaylistToService(activity.playlist);
				activity.restoreListAdapter(activity.getListView());
				// Only a freshly loaded playlist is saved here; the expand request already asks
				// the manager to save after expanding.
				activity.savePlaylist();
				// Attach the new playlist to the audio service when it was
				// playing the old one
				if (isAudioServicePlaylist)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				activity.updateNowPlayingUi();
				// After a reload the position display is put back into its paused blinking mode if
				// the service is paused on this playlist.
				if (activity.audioService != null && activity.isPlayingThisPlaylist() && activity.audioService.getState() == PlaybackState.Paused)
				{
					activity.pausePositionDisplay();
				}
			}
		}
		else if ("com.mivorio.dev253178.app305041.Radio44633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// No usable saved file, so the playlist is rebuilt from resources; the result comes
			// back as PLAYLIST_EXPANDED or ERROR.
			activity.expandPlaylist();
		}
		else if ("com.mivorio.dev253178.app305041.Radio44633.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			// Same capture as in the loaded branch, taken before the playlist field is
			// overwritten.
			final boolean isAudioServicePlaylist = (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
			final RepeatMode repeatMode = activity.savedRepeatMode();
			final PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist expandedPlaylist = (Playlist) intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
			if (expandedPlaylist != null)
			{
				activity.playlist = expandedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.attachPlaylistToService(activity.playlist);
				activity.restoreListAdapter(activity.getListView());
				// Attach the new playlist to the audio service when it was
				// playing the old one
				if (isAudioServicePlaylist)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			// Runs even when the expanded playlist extra is missing, so the refresh spinner never
			// stays on after an expansion reply.
			activity.hideRefreshProgress();
		}
		else if ("com.mivorio.dev253178.app305041.Radio44633.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
		}
		else if ("com.mivorio.dev253178.app305041.Radio44633.PlaylistManager.broadcast.ERROR".equals(action))
		{
			final String sStatus = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS");
			if (sStatus != null)
			{
				// The status string must name a PlaylistStatus constant, or valueOf throws. Only
				// ERROR_EXPANDING has an effect, hiding the refresh progress that expandPlaylist
				// showed.
				final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(sStatus);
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
