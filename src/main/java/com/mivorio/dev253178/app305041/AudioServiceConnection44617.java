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

	/**
	 * audioService and serviceConnected are set before updateNowPlaying runs.
	 */
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		radio.audioService = (AudioService) ((ServiceBinder) service).getService();
		radio.serviceConnected = true;
		Radio44617.resetProgress();
		radio.updateNowPlaying();

		if (null != radio.audioService && radio.isPlayingPlaylist() && radio.audioService.getPlaybackState() == PlaybackState.Paused)
			Radio44617.resumePlayback(radio);

		// Nothing is synced while the activity has no playlist.
		if (null != radio.playlist)
		{
			if (null != radio.audioService)
			{
				Playlist audioPlaylist = radio.audioService.getPlaylist();
				// A non-empty service playlist that differs replaces the activity's one; a null or
				// empty one is overwritten by the activity's playlist.
				if (null != audioPlaylist && audioPlaylist.size() != 0)
				{
					if (radio.playlist.differsFrom(audioPlaylist))
					{
						radio.playlist = audioPlaylist;
						radio.audioService.reload();
						radio.audioService.setRepeatMode(Radio44617.currentRepeatMode());
						Radio44617.currentRepeatMode();
						PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
						if (null != adapter)
							adapter.setPlaylist(audioPlaylist);
					}
				}
				else
				{
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.reload();
					radio.audioService.setRepeatMode(Radio44617.currentRepeatMode());
				}
				Radio44617.currentRepeatMode();
			}
		}
	}

	/**
	 * Only the flag is cleared; audioService keeps its last reference.
	 */
	public final void onServiceDisconnected(ComponentName name)
	{
		radio.serviceConnected = false;
	}

	private final Radio44617 radio;
}
