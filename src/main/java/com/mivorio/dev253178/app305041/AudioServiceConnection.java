package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On bind, stores the service, refreshes the UI and syncs the playlist between the activity and
 * the service.
 */
final class AudioServiceConnection implements ServiceConnection {

	final Radio44643 radio;

	AudioServiceConnection(Radio44643 radio1) {
		radio = radio1;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder ibinder) {
		radio.audioService = (AudioService) ((ServiceBinder) ibinder).getService();
		radio.serviceBound = true;
		radio.updateNowPlaying();
		// A paused service that is already on this playlist starts the time blinking on reconnect.
		if (radio.audioService != null && radio.isPlayingThisPlaylist()
				&& radio.audioService.getState() == PlaybackState.Paused) {
			radio.progressPoller.start();
		}
		if (radio.playlist != null && radio.audioService != null) {
			Playlist playlist = radio.audioService.getPlaylist();
			// This station's own service playlist replaces the activity's instance; another's
			// is left alone. If the service playlist is null or empty, the service takes the
			// activity's playlist.
			if (playlist != null && playlist.size() != 0) {
				if (radio.playlist.isSameSource(playlist)) {
					radio.playlist = playlist;
					radio.audioService.refresh();
					PlaylistAdapter playlistadapter = (PlaylistAdapter) radio
							.getListAdapter();
					if (playlistadapter != null)
						playlistadapter.setPlaylist(playlist);
				}
			} else {
				radio.audioService.setPlaylist(radio.playlist);
				radio.audioService.refresh();
			}
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentname) {
		radio.serviceBound = false;
	}
}
