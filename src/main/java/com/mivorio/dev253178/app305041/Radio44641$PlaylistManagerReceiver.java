/*
 * Applies results from the playlist manager service to the radio list activity. LOADED and
 * EXPANDED both take the parcelable playlist from the intent, give it the saved repeat mode and
 * the current shuffle mode, and resync it with the audio service. Both then rebind the list
 * adapter and restore the scroll position. LOADED also saves the playlist, updates now-playing and
 * restarts the progress indicator when paused. NOT_LOADED starts an expansion from the resource
 * arrays, whose result comes back here as EXPANDED or ERROR; EXPANDED and ERROR_EXPANDING hide the
 * refresh progress.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44641$PlaylistManagerReceiver extends BroadcastReceiver {
		final Radio44641 activity;

		public Radio44641$PlaylistManagerReceiver(Radio44641 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev253178.app305041.Radio44641.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before activity.playlist is replaced, so it tells whether the service
				// was on the old playlist; a service with no playlist also counts.
				boolean musicServicePlaying = activity.audioService != null &&
						(activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
				
				// Read before the swap because getPlaylistMode takes the mode from
				// activity.playlist, so the shuffle mode carries over from the old playlist.
				RepeatMode repeatMode = activity.savedRepeatMode();
				PlaylistMode playlistMode = activity.getPlaylistMode();
				
				Playlist nextPlaylist = intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
				// A broadcast without the playlist extra changes nothing.
				if (nextPlaylist != null) {
					activity.playlist = nextPlaylist;

					// Update playlist modes
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);
					
					// Merge current playlist items with the next playlist
					activity.attachPlaylistToService(activity.playlist);
				
					activity.restoreListState(activity.getListView());

					activity.savePlaylist();

	                // Puts the playlist on the service even where attachPlaylistToService returned
	                // early because the service's playlist is not the same playlist as the new
	                // one.
	                if (musicServicePlaying) {
	                	// Attach the incoming updated playlist to the running service
				    	activity.audioService.setPlaylist(activity.playlist);
				    	activity.audioService.refresh();
	                }
	                
	                activity.updateNowPlaying();

	                // The Paused state broadcast may have been handled before this load finished,
	                // so the indicator is started here as well.
	                if (activity.audioService != null && activity.isPlayingThisPlaylist() && 
	                		activity.audioService.getState() == PlaybackState.Paused) {
	                	if (activity.cacheProgress != null) {
	                		activity.cacheProgress.start();
	                	}
	                }
				}
			} else if ("com.mivorio.dev253178.app305041.Radio44641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved copy, the playlist is rebuilt and expanded.
				activity.expandPlaylist();
			} else if ("com.mivorio.dev253178.app305041.Radio44641.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev253178.app305041.Radio44641.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean musicServicePlaying = activity.audioService != null &&
						(activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
				
				RepeatMode repeatMode = activity.savedRepeatMode();
				PlaylistMode playlistMode = activity.getPlaylistMode();
				
				Playlist nextPlaylist = intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
				if (nextPlaylist != null) {
					activity.playlist = nextPlaylist;

					// Update playlist modes
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);
					
					// Merge current playlist items with the next playlist
					activity.attachPlaylistToService(activity.playlist);
				
					activity.restoreListState(activity.getListView());

	                if (musicServicePlaying) {
	                	// Attach the incoming updated playlist to the running service
				    	activity.audioService.setPlaylist(activity.playlist);
				    	activity.audioService.refresh();
	                }
				}
				
				// Runs whether or not the expanded playlist was present in the intent.
				activity.hideRefreshProgress();
			} else if ("com.mivorio.dev253178.app305041.Radio44641.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status that is not a
					// PlaylistStatus name; only ERROR_EXPANDING has an effect.
					PlaylistStatus errorCode = PlaylistStatus.valueOf(status);
					switch (errorCode) {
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
