package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stores the bound audio service and reconciles its playlist with the activity's.
 */
final class RadioV2ServiceConnection implements ServiceConnection {
    final Radio44629 radio;
    
    RadioV2ServiceConnection(Radio44629 r) {
        radio = r;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // The binder must be a ServiceBinder holding an AudioService, otherwise this throws
        // ClassCastException.
        radio.audioService = (com.mivorio.dev253178.app305041.AudioService) ((com.mivorio.dev253178.app305041.ServiceBinder) service).getService();
        radio.bound = true;
        Radio44629.getTag();
        radio.updatePlayback();
        // Check if it should be playing
        if (radio.audioService != null && radio.isPlaylistActive()) {
            // Only a Paused service shows the paused state; any other state is left alone.
            if(radio.audioService.getState() == com.mivorio.dev253178.app305041.PlaybackState.Paused)
            {
                radio.showPausedState();
            }
        }

        /* When a service is connected, restore the playlist. */
        if(radio.playlist != null)
        {
            if(radio.audioService != null)
            {
                com.mivorio.dev253178.app305041.Playlist servicePlaylist = radio.audioService.getPlaylist();
                // An absent or empty service playlist is replaced by the activity's.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.refresh();
                }
                else {
                    // On the same id, the activity and adapter adopt the service's instance
                    // so both work on one playlist; with another station's each keeps its own.
                    if(radio.playlist.isSameSource(servicePlaylist))
                    {
                        radio.playlist = servicePlaylist;
                        radio.audioService.refresh();
                        Radio44629.getTag();
                        
                        com.mivorio.dev253178.app305041.PlaylistAdapter listViewAdapter = (com.mivorio.dev253178.app305041.PlaylistAdapter) radio.getListAdapter();
                        if (listViewAdapter != null) {
                            listViewAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                Radio44629.getTag();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        // Only the flag is cleared; audioService still holds the old reference.
        radio.bound = false;
    }
}
