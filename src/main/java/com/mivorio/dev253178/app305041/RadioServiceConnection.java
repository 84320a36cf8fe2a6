package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class RadioServiceConnection implements ServiceConnection {

	final Radio44626 radio;
	
	RadioServiceConnection (Radio44626 radio) {
		this.radio = radio;
	}
	
	/**
	 * Stores the bound service, then makes the service playlist agree with this screen's playlist.
	 */
	public final void onServiceConnected (ComponentName name, IBinder service) {
		radio.audioService = (AudioService)((ServiceBinder)service).getService();
		radio.serviceBound = true;
		
		radio.updateNowPlaying();
		
		// The paused state (blinking time) is shown only when it is playing this screen's playlist.
		if (radio.audioService != null && 
				radio.isPlayingPlaylist() && 
				radio.audioService.getState() == PlaybackState.Paused) {
			
			radio.progressIndicator.start();
			
		}
		
		// make sure the service state matches the list state
		if (radio.playlist != null && radio.audioService != null) {
			
			final Playlist p = radio.audioService.getPlaylist();
			
			// A missing or empty service playlist is replaced by ours. A service playlist with the
			// same source replaces ours and the adapter's, so both share one object. A playlist
			// from another source is left untouched.
			if (p == null || p.size() == 0) {
				
				// service has no playlist
				// push ours to the service
				radio.audioService.setPlaylist(radio.playlist);
				radio.audioService.refresh();
				
			} else if (radio.playlist.isSameSource(p)) {
				
				// take over the service playlist
				radio.playlist = p;
				radio.audioService.refresh();
				final PlaylistAdapter a = (PlaylistAdapter)radio.getListAdapter();
				if (a != null) {
					a.setPlaylist(p);
				}
				
			}
			
		}
	}
	
	/**
	 * Only the flag is cleared; audioService keeps its last reference.
	 */
	public final void onServiceDisconnected (ComponentName name) {
		radio.serviceBound = false;
	}
}
