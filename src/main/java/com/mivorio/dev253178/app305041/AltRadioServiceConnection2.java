package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Service connection listener for the alternate main audio service
final class AltRadioServiceConnection2 implements ServiceConnection {
	final Radio44634 radio;

	AltRadioServiceConnection2(Radio44634 radio) {
		// This radio reference lets connection callbacks update UI and playlist state.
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
		radio.serviceBound = true;

		Radio44634.getTag();
		radio.refreshPlayerState();

		if (radio.audioService != null) {
			if (radio.isPlayingPlaylist()) {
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
				// Service has no playlist yet so set our playlist as the
				// service playlist
				radio.audioService.setPlaylist(radio.playlist);
				radio.audioService.refresh();
			} else {
				// Service has an active playlist so sync our playlist with it
				// if it is this station's own
				if (radio.playlist.isSameSource(p)) {
					// From here on the service's playlist replaces ours.
					radio.playlist = p;

					// Also reset service with new playlist
					radio.audioService.refresh();
					Radio44634.getTag();

					// Finally update view with new playlist
					PlaylistAdapter ad = (PlaylistAdapter)radio.getListAdapter();
					if (ad != null) {
						ad.setPlaylist(p);
					}
				}
			}

			Radio44634.getTag();
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Only the flag is cleared; audioService keeps its last reference.
		radio.serviceBound = false;
	}
}
