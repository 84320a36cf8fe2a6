/*
 * Links the activity to the AudioService. On connect it stores the service, sets serviceConnected,
 * refreshes the playback UI and shows the paused state when that applies, then reconciles
 * playlists. A service with no tracks takes the activity's playlist, and a service holding a
 * playlist from the same source hands that instance to the activity and its list adapter. On
 * disconnect only the flag is cleared, and audioService keeps its reference.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection22
    implements ServiceConnection
{
  final Radio44624 radio;

  PlaybackServiceConnection22(final Radio44624 activity)
  {
    radio = activity;
  }

  @Override
  public final void onServiceConnected(final ComponentName componentName,
      final IBinder binder)
  {
    radio.audioService = (AudioService)((ServiceBinder)binder).getService();
    radio.serviceConnected = true;
    Radio44624.getTag();
    radio.updatePlaybackUi();
    // The paused state is shown only when isOwnPlaylistPlaying() holds and the service is Paused.
    if (radio.audioService != null && radio.isOwnPlaylistPlaying()
        && radio.audioService.getState() == PlaybackState.Paused)
      radio.showPausedState();
    if (radio.playlist != null && radio.audioService != null)
    {
      final Playlist playlist = radio.audioService.getPlaylist();
      // An empty service takes this activity's playlist.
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
        Radio44624.getTag();
        final PlaylistAdapter listAdapter = (PlaylistAdapter) radio
            .getListAdapter();
        if (listAdapter != null)
          listAdapter.setPlaylist(playlist);
      }
      Radio44624.getTag();
    }
  }

  @Override
  public final void onServiceDisconnected(final ComponentName componentName)
  {
    radio.serviceConnected = false;
  }
}
