/*
 * Binding callback that stores the AudioService of Radio44636, refreshes the playback display and
 * shows the paused state when that applies. It then settles which playlist object the activity and
 * the service share.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class RadioPlayerServiceConnection
	implements ServiceConnection
{
	final Radio44636 activity;

	RadioPlayerServiceConnection(Radio44636 radio44636activity)
	{
		activity = radio44636activity;
	}

	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder service)
	{
		activity.audioService = (AudioService)((ServiceBinder)service).getService();
		activity.serviceBound = true;
		Radio44636.getTag();
		activity.updatePlaybackUi();
		// The paused state is shown only when the service is paused on this activity's playlist.
		if (activity.audioService != null && activity.isPlayingThisPlaylist() && activity.audioService.getState() == PlaybackState.Paused)
			activity.showPausedState();
		if (activity.playlist != null && activity.audioService != null)
		{
			Playlist playlist = activity.audioService.getPlaylist();
			// There are three cases. A service with no list or an empty list takes the activity's
			// playlist. A service holding the same source keeps its instance, and the activity and
			// its adapter switch to it. A service holding another source is left as it is.
			if (playlist == null || playlist.size() == 0)
			{
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refresh();
			} 
			else if (activity.playlist.isSameSource(playlist))
			{
				activity.playlist = playlist;
				activity.audioService.refresh();
				Radio44636.getTag();
				final PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			Radio44636.getTag();
		}
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name)
	{
		// Only the flag is cleared here; the audioService field keeps its reference.
		activity.serviceBound = false;
	}
}
