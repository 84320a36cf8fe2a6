/*
 * Connects Radio44457 to the playback service and reconciles the two playlists. On connect it
 * stores the service, marks it bound, refreshes the now-playing view and restores a paused
 * display. It then adopts the service's playlist when both come from the same source, or hands the
 * activity's playlist to a service that has none. On disconnect only serviceBound is cleared, and
 * audioService keeps its last value.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection implements ServiceConnection {
    final Radio44457 radio;
    
    PlayerServiceConnection(Radio44457 radio) {
        this.radio = radio;
    }

    public final void onServiceConnected(ComponentName name, IBinder service) {
        radio.audioService = (AudioService) ((ServiceBinder)service).getService();
        radio.serviceBound = true;
        Radio44457.getTag();
        radio.updateNowPlaying();
        if (radio.audioService != null) {
	        // Only a paused service that is playing this playlist triggers showPausedState.
	        if (radio.isPlayingPlaylist() && radio.audioService.getState() == PlaybackState.Paused) {
	            radio.showPausedState();
	        }
	        
	        // There are three cases. If the service playlist is null or empty, the activity's
	        // playlist is pushed to the service. If it is non-empty and from the same source, it
	        // is adopted. If it is non-empty and from another source, neither side changes.
	        if (radio.playlist != null) {
	        	// Playlist currently held by the service.
	        	Playlist playlist = radio.audioService.getPlaylist();
	        	if (playlist != null && playlist.size() != 0) {
	        		if (radio.playlist.isSameSource(playlist)) {
	        			// Adopt the service's playlist.
	        			radio.playlist = playlist;
	        			radio.audioService.refresh();
	        			Radio44457.getTag();
	        			// The adapter is repointed so that the list shows the adopted playlist
	        			// object instead of the one the activity held before.
	        			PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
	        			if (adapter != null) {
	        				adapter.setPlaylist(playlist);
	        			}
	        		}
	        	} else {
	        		// The service had no usable playlist, so it takes the activity's playlist and
	        		// refreshes.
	        		radio.audioService.setPlaylist(radio.playlist);
	        		radio.audioService.refresh();
	        	}
	            Radio44457.getTag();            
	        }
        }
    }

    public final void onServiceDisconnected(ComponentName name) {
        radio.serviceBound = false;
    }        
}
