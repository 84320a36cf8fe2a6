/*
 * Stores the playback service on the activity when it connects, refreshes the now-playing display
 * and shows the paused state when the activity's playlist is paused there. It then reconciles the
 * two playlists. Disconnecting only clears serviceConnected and keeps the service reference.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection44617 implements ServiceConnection
{
	AudioServiceConnection44617(Radio44617 radio)
	{
		this.radio = radio;
	}

	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		// The binder must be a ServiceBinder; any other binder type throws ClassCastException
		// here.
		radio.audioService = (AudioService) ((ServiceBinder) service).getService();
		radio.serviceConnected = true;
		radio.updateNowPlaying();

		if (null != radio.audioService && radio.isPlayingPlaylist() && radio.audioService.getState() == PlaybackState.Paused)
			radio.showPausedState();

		if (null != radio.playlist)
		{
			if (null != radio.audioService)
			{
				Playlist audioPlaylist = radio.audioService.getPlaylist();
				// A non-empty service playlist of ours replaces the activity's one; a null or
				// empty one is overwritten by the activity's playlist.
				if (null != audioPlaylist && audioPlaylist.size() != 0)
				{
					// The service's list is adopted only when it comes from the same source; for a
					// different source neither side is changed.
					if (radio.playlist.isSameSource(audioPlaylist))
					{
						radio.playlist = audioPlaylist;
						radio.audioService.refresh();
						radio.audioService.setRepeatMode(radio.currentRepeatMode());
						PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
						if (null != adapter)
							adapter.setPlaylist(audioPlaylist);
					}
				}
				else
				{
					// In both branches refresh and setRepeatMode run after the playlist is
					// settled, so the service gets the activity's current repeat mode.
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.refresh();
					radio.audioService.setRepeatMode(radio.currentRepeatMode());
				}
			}
		}
	}

	public final void onServiceDisconnected(ComponentName name)
	{
		radio.serviceConnected = false;
	}

	private final Radio44617 radio;
}
