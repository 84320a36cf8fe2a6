/*
 * Handles the audio service binding for the activity. On connect it stores the service, sets
 * serviceBound and calls updatePlaybackUi. It may then restore a paused state, and it reconciles
 * playlists so that the activity, the service and the list adapter agree. On disconnect only
 * serviceBound is cleared, and audioService keeps its last value.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class RadioAudioConnection
    implements ServiceConnection
{

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        radio.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        radio.serviceBound = true;
        radio.updatePlaybackUi();
        // The paused state is restored only when isPlaylistPlaying() holds and the service reports
        // PlaybackState.Paused.
        if(radio.audioService != null && radio.isPlaylistPlaying() && radio.audioService.getState() == PlaybackState.Paused)
            radio.restorePausedState();
        if(radio.playlist != null && radio.audioService != null)
        {
            Playlist playlist = radio.audioService.getPlaylist();
            // A non-empty playlist of this station's that the service holds (the same id) replaces
            // the activity's own; another station's is left alone.
            if(playlist != null && playlist.size() != 0)
            {
                // Taking the service's object makes the activity and the service share one
                // playlist. The service is then refreshed, and the list adapter is switched to the
                // same object so that its rows match.
                if(radio.playlist.isSameSource(playlist))
                {
                    radio.playlist = playlist;
                    radio.audioService.refresh();
                    radio.audioService.setRepeatMode(radio.getRepeatModeValue());
                    radio.getRepeatModeValue();
                    PlaylistAdapter playlistadapter = (PlaylistAdapter)radio.getListAdapter();
                    if(playlistadapter != null)
                        playlistadapter.setPlaylist(playlist);
                }
            } else
            {
                // The service has no playlist yet, so hand it ours
                radio.audioService.setPlaylist(radio.playlist);
                // The repeat mode is pushed to the service in both branches, so the service
                // follows the activity's setting.
                radio.audioService.refresh();
                radio.audioService.setRepeatMode(radio.getRepeatModeValue());
            }
            radio.getRepeatModeValue();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        radio.serviceBound = false;
    }

    final Radio44621 radio;

    RadioAudioConnection(Radio44621 radio44621)
    {
        radio = radio44621;
    }
}
