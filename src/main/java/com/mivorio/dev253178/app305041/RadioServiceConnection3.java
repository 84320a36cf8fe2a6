package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Service connection listener for the main audio service
final class RadioServiceConnection3 implements ServiceConnection {
	final Radio44633 radio;

	RadioServiceConnection3(Radio44633 radio) {
		this.radio = radio;
	}

	@Override
	// Called after the audio service is bound; receives the service binder and
	// captures an AudioService instance when available
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		// The cast assumes the bound service returns a ServiceBinder; any other binder throws
		// ClassCastException here.
		ServiceBinder b = (ServiceBinder)binder;
		radio.audioService = (AudioService)b.getService();
		// Set only here and cleared only in onServiceDisconnected.
		radio.bound = true;

		Radio44633.getTag();
		radio.updateNowPlayingUi();

		// If the service is paused on this playlist, show the paused state
		if (radio.audioService != null) {
			if (radio.isPlayingThisPlaylist()) {
				if (radio.audioService.getState() == PlaybackState.Paused)
					radio.showPausedState();
			}
		}

		// Nothing is synced until both our playlist and the service reference exist.
		if (radio.playlist != null && radio.audioService != null) {
			Playlist p = radio.audioService.getPlaylist();

			// An empty service playlist is treated the same as none, so ours is pushed to the
			// service.
			if (p == null || p.size() == 0) {
				// Sync service with our playlist
				radio.audioService.setPlaylist(radio.playlist);
				radio.audioService.refresh();
			} else {
				// Service has an active playlist so sync our playlist with
				// service if it is this station's own
				if (radio.playlist.isSameSource(p)) {
					// From here on the service's playlist replaces ours.
					radio.playlist = p;

					// Also reset service with new playlist
					radio.audioService.refresh();
					Radio44633.getTag();

					// Finally update list
					PlaylistAdapter ad = (PlaylistAdapter)radio.getListAdapter();
					if (ad != null) {
						ad.setPlaylist(p);
					}
				}
			}

			Radio44633.getTag();
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Only the flag is cleared; audioService keeps its last reference.
		radio.bound = false;
	}
}
