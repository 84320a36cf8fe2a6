package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Keeps the playback service reference and reconciles playlists once the binding connects.
 */
final class Radio44616PlaybackConnection implements ServiceConnection 
{
	final Radio44616 radio;
	
	Radio44616PlaybackConnection(Radio44616 self)
	{
		radio = self;
	}
	

	@Override public final void onServiceConnected(ComponentName className, IBinder binder) 
	{
		// The binder must be a ServiceBinder; any other type throws ClassCastException.
		radio.audioService = (AudioService)((ServiceBinder)binder).getService();
		radio.serviceBound = true;
		
		radio.refreshPlaybackUi();
		
		// The time starts blinking only when the service is paused on this screen's playlist.
		if (radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getState() == PlaybackState.Paused) {
			radio.progressController.start();
		}
		
		// Adopt the service's playlist when it is this station's own; if the
		// service has none, hand it ours.
		
		if (radio.playlist != null && radio.audioService != null) {
			Playlist playlist = radio.audioService.getPlaylist();
			// An empty service playlist counts as none, so ours is handed over instead.
			if (playlist != null && playlist.size() != 0) {
				if (radio.playlist.isSameSource(playlist)) {
					// After adopting the playlist, the service refreshes and the adapter shows
					// the same list.
					radio.playlist = playlist;
					radio.audioService.refresh();
					PlaylistAdapter adapter = (PlaylistAdapter)radio.getListAdapter();
					if (adapter != null)
						adapter.setPlaylist(playlist);
				}				
			} else {
				radio.audioService.setPlaylist(radio.playlist);
				radio.audioService.refresh();
			}
		}		
	}

	@Override public final void onServiceDisconnected(ComponentName className)
	{
		// Only the flag resets; audioService keeps its last reference.
		radio.serviceBound = false;
	}	
}
