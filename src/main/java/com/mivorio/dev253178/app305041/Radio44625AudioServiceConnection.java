/*
 * Stores the bound audio service on Radio44625, sets bound and refreshes playback. It then
 * reconciles playlists. An absent or empty service playlist is replaced with the screen's own. A
 * service playlist from the same source is adopted by the screen and by its adapter.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio44625AudioServiceConnection implements ServiceConnection
{
	final Radio44625 radio;
	
	Radio44625AudioServiceConnection(Radio44625 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className, IBinder binder)
	{
		this.radio.audioService = (AudioService)((ServiceBinder)binder).getService();
		this.radio.bound = true;
		
		Radio44625.getTag();
		
		this.radio.refreshPlayback();
		
		// A service paused on this screen's own playlist shows as paused when the connection is made.
		if (this.radio.audioService != null)
			if (this.radio.isPlayingThisPlaylist() && this.radio.audioService.getState() == PlaybackState.Paused)
				this.radio.showPausedState();
		
		if (this.radio.playlist == null || this.radio.audioService == null)
			return;
		
		Playlist playlist = this.radio.audioService.getPlaylist();
		
		if (playlist == null || playlist.size() == 0)
		{
			this.radio.audioService.setPlaylist(this.radio.playlist);
			this.radio.audioService.refresh();
		}
		else if (this.radio.playlist.isSameSource(playlist))
		{
			// Adopting the service's instance leaves the screen, the adapter and the service
			// sharing one playlist. A playlist from another source is left alone on both sides.
			this.radio.playlist = playlist;
			this.radio.audioService.refresh();
			Radio44625.getTag();
			
			PlaylistAdapter adapter = (PlaylistAdapter)this.radio.getListAdapter();
			
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		Radio44625.getTag();
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName className)
	{
		// Only bound is cleared; audioService keeps its last reference.
		this.radio.bound = false;
	}
}
