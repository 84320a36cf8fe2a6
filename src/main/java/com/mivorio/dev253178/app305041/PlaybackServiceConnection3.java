/*
 * Links the activity to the AudioService. On connect it stores the service, sets serviceBound,
 * refreshes playback and shows the paused state when that applies, then reconciles playlists. A
 * service with no tracks takes the activity's playlist, and a service holding a playlist from the
 * same source hands that instance to the activity and its list adapter. On disconnect only the
 * flag is cleared, and audioService keeps its reference.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection3
    implements ServiceConnection
{
  final Radio44623 radio;

  PlaybackServiceConnection3(final Radio44623 activity)
  {
    radio = activity;
  }

  @Override
  public final void onServiceConnected(final ComponentName componentName,
      final IBinder binder)
  {
    radio.audioService = (AudioService)((ServiceBinder)binder).getService();
    radio.serviceBound = true;
    Radio44623.getTag();
    radio.refreshPlayback();
    // A paused service shows its paused state only when isPlayingPlaylist() holds.
    if (radio.audioService != null && radio.isPlayingPlaylist()
        && radio.audioService.getState() == PlaybackState.Paused)
      radio.showPausedState();
    if (radio.playlist != null && radio.audioService != null)
    {
      final Playlist playlist = radio.audioService.getPlaylist();
      // A service with no playlist, or an empty one, gets this playlist.
      if (playlist == null || playlist.size() == 0)
      {
        radio.audioService.setPlaylist(radio.playlist);
        radio.audioService.refresh();
      }
      else if (radio.playlist.isSameSource(playlist))
      {
        // Taking the service's instance keeps the activity, adapter and service on one shared
        // playlist object.
        radio.playlist = playlist;
        radio.audioService.refresh();
        Radio44623.getTag();
        final PlaylistAdapter listAdapter = (PlaylistAdapter) radio
            .getListAdapter();
        if (listAdapter != null)
          listAdapter.setPlaylist(playlist);
      }
      Radio44623.getTag();
    }
  }

  @Override
  public final void onServiceDisconnected(final ComponentName componentName)
  {
    radio.serviceBound = false;
  }
}
