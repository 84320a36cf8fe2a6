package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaylistServiceConnection implements ServiceConnection {
	final Radio44632 radio;
	
	PlaylistServiceConnection(Radio44632 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		// The binder must be a ServiceBinder; anything else throws ClassCastException here.
		radio.audioService = (AudioService)(((ServiceBinder)binder).getService());
		radio.serviceBound = true;
		Radio44632.getTag();
		radio.refreshPlaybackUi();
		// if service is paused, we want to show the paused state
		if ((radio.audioService != null) && radio.isPlayingThisPlaylist()) {
			if (radio.audioService.getState() == PlaybackState.Paused) {
				radio.showPausedState();
			}
		}
		if (radio.playlist != null) {
			if (radio.audioService != null) {
				Playlist servicePlaylist = radio.audioService.getPlaylist();
				// An empty or null service playlist takes this screen's playlist.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.refresh();
				} else if (radio.playlist.isSameSource(servicePlaylist)) {
					// When it is this station's own the service wins: the screen adopts it and the
					// adapter is pointed at it.
					radio.playlist = servicePlaylist;
					radio.audioService.refresh();
					Radio44632.getTag();
					PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
					if (adapter != null){
						adapter.setPlaylist(servicePlaylist);
					}
				}
				Radio44632.getTag();
			}
		}

	}
	
	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Only the bound flag is cleared; audioService keeps its last reference.
		radio.serviceBound = false;	
	}
}
