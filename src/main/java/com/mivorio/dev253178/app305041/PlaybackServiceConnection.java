/*
 * Links the activity to the playback service once bound. On connect it stores the service,
 * refreshes the UI, shows the paused state when appropriate and reconciles playlists. An absent or
 * empty service playlist is replaced with the activity's one. A service playlist from the same
 * source replaces the activity's and the adapter's. Disconnect only clears the bound flag.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection {
	final Radio44609 radio;
	
	PlaybackServiceConnection(Radio44609 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className, IBinder binder) {
		radio.audioService = (AudioService)((ServiceBinder)binder).getService();
		radio.serviceBound = true;
		radio.isLoggingEnabled();
		radio.refreshPlaybackUi();
		// The paused state is shown only when the service is paused on this activity's playlist.
		if ((radio.audioService != null) && (radio.isPlayingPlaylist()) &&
			(radio.audioService.getState() == PlaybackState.Paused)) {
			radio.showPausedState();
		}
		if ((radio.playlist != null) && (radio.audioService != null)) {
			Playlist playlist = radio.audioService.getPlaylist();
			// A service with no playlist, or an empty one, takes the activity's playlist and is
			// refreshed to pick it up.
			if ((playlist == null) || (playlist.size() == 0)) {
				radio.audioService.setPlaylist(radio.playlist);
				radio.audioService.refresh();
			} else if (radio.playlist.isSameSource(playlist)) {
				radio.playlist = playlist;
				radio.audioService.refresh();
				PlaylistAdapter adapter = (PlaylistAdapter)radio.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
		}
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName className) {
		// Only the flag is cleared; audioService still holds its last reference.
		radio.serviceBound = false;
	}
}
