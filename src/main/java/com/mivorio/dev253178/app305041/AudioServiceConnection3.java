package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stores the bound audio service and reconciles its playlist with the radio's.
 */
final class AudioServiceConnection3 implements ServiceConnection {
	/** The radio we are part of */
	final Radio44456 radio;

	AudioServiceConnection3(final Radio44456 owner) {
		radio = owner;
	}

	public final void onServiceConnected(final ComponentName name, final IBinder service) {
		// Assumes the binder is a ServiceBinder; any other binder type throws ClassCastException
		// here.
		radio.audioService = (AudioService) ((ServiceBinder) service).getService();
		radio.connected = true;
		Radio44456.getTag();

		radio.refreshPlaybackUi();

		// Show the paused state if the player is paused
		if (radio.audioService != null && radio.isActive() && radio.audioService.getState() == PlaybackState.Paused) {
			radio.showPausedState();
		}

		// Check to see if we've got a new playlist
		if (radio.attachedPlaylist != null && radio.audioService != null) {
			Playlist playlist = radio.audioService.getPlaylist();
			// A non-empty service playlist wins only if it is this station's own; otherwise the
			// radio's playlist is pushed to the service.
			if (playlist != null && playlist.size() != 0) {
				// We've got a playlist from the service, but only set
				// it if it's this station's own (the same id)
				if (radio.attachedPlaylist.isSameSource(playlist)) {
					radio.attachedPlaylist = playlist;
					radio.audioService.refresh();
					Radio44456.getTag();
					// Update the items on the UI
					final PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}
			}
			else {
				// Hand our playlist to the service
				radio.audioService.setPlaylist(radio.attachedPlaylist);
				radio.audioService.refresh();
			}
			Radio44456.getTag();
		}
	}

	public final void onServiceDisconnected(final ComponentName name) {
		radio.connected = false;
	}
}
