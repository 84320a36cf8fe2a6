/*
 * Takes the service from the binder when the audio service connects, stores it on Radio, sets the
 * bound flag and updates playback before reconciling playlists. A service playing this playlist
 * while paused gets updatePlayButtons(false). A missing or empty service playlist is seeded with
 * Radio's playlist. Disconnection only clears the bound flag and leaves audioService in place.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection8
    implements ServiceConnection {

	AudioServiceConnection8(Radio44642 radio)
	{
		Radio = radio;
	}
	
	public final void onServiceConnected(ComponentName componentName, IBinder binder)
	{
		Radio.audioService = (AudioService)((ServiceBinder)binder).getService();
		Radio.bound = true;
		Radio.updatePlayback();
		if (Radio.audioService != null
			&& Radio.isPlayingThisPlaylist()
			&& Radio.audioService.getState() == PlaybackState.Paused)
		{
			Radio.updatePlayButtons(false);
		}

		if (Radio.playlist != null
				&& Radio.audioService != null)
		{
			Playlist servicePlaylist = Radio.audioService.getPlaylist();
			// Seeding runs only when Radio has a playlist and the service has none or an empty
			// one; refresh follows so the service acts on the new list.
			if (servicePlaylist == null || servicePlaylist.size() == 0)
			{
				Radio.audioService.setPlaylist(Radio.playlist);
				Radio.audioService.refresh();
			} else if(Radio.playlist.isSameSource(servicePlaylist))
			{
				// When the service holds this station's playlist, it wins and replaces both the
				// local one and the adapter's.
				Radio.playlist = servicePlaylist;
				Radio.audioService.refresh();

				PlaylistAdapter adapter = 
					(PlaylistAdapter) Radio.getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(servicePlaylist);
			}
		}
	}

	public final void onServiceDisconnected(ComponentName componentName)
	{
		Radio.bound = false;
	}
	
	final Radio44642 Radio;

}
