/*
 * Handles PlaylistManager broadcasts for the radio activity. A loaded or expanded playlist
 * replaces the activity's playlist, takes on the saved repeat mode and the current playlist mode,
 * refreshes the list and, when the service is idle or holds the same list, is pushed into the
 * service. A failed load starts an expansion, and an expansion result or expansion error hides the
 * refresh spinner.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44644$PlaylistManagerReceiver extends BroadcastReceiver
{
	/**
	 * Activity whose playlist, list view and service this receiver updates.
	 */
	final Radio44644 radio;
	
	public Radio44644$PlaylistManagerReceiver(final Radio44644 playlistActivity)
	{
		radio = playlistActivity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		boolean playlistChanging = false;
		
		final String action = intent.getAction();
		
		if ("com.mivorio.dev253178.app305041.Radio44644.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// Decided before the playlist is replaced: the new list goes to the service only when
			// the service has no playlist or already holds this same list. Because this needs
			// audioService non-null, the later audioService calls are reached only with a bound
			// service.
			if (radio.audioService != null
				&& (radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().isSamePlaylist(radio.playlist)))
			{
				playlistChanging = true;
			}
			
			// Both modes are read before radio.playlist is replaced, so getPlaylistMode still
			// reports the mode of the previous list or the service.
			final RepeatMode repeatMode = radio.savedRepeatMode();
			final PlaylistMode playlistMode = radio.getPlaylistMode();
			
			final Playlist loadedPlaylist = (Playlist) intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
			if (loadedPlaylist != null)
			{
				radio.playlist = loadedPlaylist;
				
				// The loaded playlist's stored modes are replaced by the saved repeat mode and the
				// activity's playlist mode.
				radio.playlist.setRepeatMode(repeatMode);
				radio.playlist.setPlaylistMode(playlistMode);
				
				// updatePlaylist only installs the list in the service if the service's own list
				// is the same one; restoreListState then binds it to the adapter and restores the
				// scroll position.
				radio.updatePlaylist(radio.playlist);
				
				radio.restoreListState(radio.getListView());
				
				// Saving right after the load writes the overridden repeat and playlist modes back
				// to the playlist file.
				radio.savePlaylist();
				
				if (playlistChanging)
				{
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.refresh();
				}
				
				radio.updateNowPlaying();
				
				// A paused player keeps its blinking clock after the list is rebuilt.
				if (radio.audioService != null && radio.isPlayingPlaylist()
					&& radio.audioService.getState() == PlaybackState.Paused)
				{
					radio.startTimeBlink();
				}
			}
		}
		else if ("com.mivorio.dev253178.app305041.Radio44644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// With no stored playlist, the activity asks PlaylistManager to build one; the answer
			// comes back as PLAYLIST_EXPANDED or ERROR.
			radio.expandPlaylist();
		}
		else if ("com.mivorio.dev253178.app305041.Radio44644.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			if (radio.audioService != null
				&& (radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().isSamePlaylist(radio.playlist)))
			{
				playlistChanging = true;
			}
			
			final RepeatMode repeatMode = radio.savedRepeatMode();
			final PlaylistMode playlistMode = radio.getPlaylistMode();
			
			final Playlist expandedPlaylist = (Playlist) intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
			if (expandedPlaylist != null)
			{
				radio.playlist = expandedPlaylist;
				
				radio.playlist.setRepeatMode(repeatMode);
				radio.playlist.setPlaylistMode(playlistMode);
				
				radio.updatePlaylist(radio.playlist);
				
				radio.restoreListState(radio.getListView());

				if (playlistChanging)
				{
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.refresh();
				}
			}
			
			// The spinner is hidden even when the broadcast carries no playlist.
			radio.hideRefreshProgress();
		}
		else if ("com.mivorio.dev253178.app305041.Radio44644.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
			
		}
		else if ("com.mivorio.dev253178.app305041.Radio44644.PlaylistManager.broadcast.ERROR".equals(action))
		{
			final String errorStatus = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS");
			
			if (errorStatus != null)
			{
				// The STATUS extra must name a PlaylistStatus constant or valueOf throws; only
				// ERROR_EXPANDING changes the activity.
				final PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
				
				switch (status)
				{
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
