/*
 * Receives the AudioService through ServiceBinder, stores it on the activity, sets serviceBound
 * and updates the now-playing display. It then reconciles the activity's playlist with the
 * service's. If the service holds a non-empty playlist from the same source, the activity adopts
 * that instance and repoints the list adapter. If the service holds a null or empty playlist, it
 * is given the activity's playlist. A service playlist from another source is left alone. On
 * disconnect only serviceBound is cleared, and audioService is kept.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Service connection callback for AudioService.
 */
final class Radio44611ServiceConnection implements ServiceConnection {
    final Radio44611 radio;

    Radio44611ServiceConnection(Radio44611 radio) {
        this.radio = radio;
    }

    public final void onServiceConnected(ComponentName name, IBinder service) {
        radio.audioService = (AudioService) ((ServiceBinder) service).getService();
        radio.serviceBound = true;
        radio.updateNowPlaying();
        if (radio.audioService != null) {
            // If this playlist is the one paused in the service, the paused-state display is
            // restored.
            if (radio.isPlayingPlaylist()
                    && radio.audioService.getState() == PlaybackState.Paused) {
                radio.restorePausedState();
            }
        }
        // Sync the activity's playlist with the service's
        if (radio.playlist != null && radio.audioService != null) {
            Playlist servicePlaylist = radio.audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                if (radio.playlist.isSameSource(servicePlaylist)) {
                    // Activity, service and adapter then share one Playlist instance, so later
                    // service-side changes appear in the list.
                    radio.playlist = servicePlaylist;
                    radio.audioService.refresh();

                    // Point the list adapter at the service's playlist
                    PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                // The service adopts the activity's playlist, and refresh follows the swap in both
                // branches.
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refresh();
            }
        }
    }

    public final void onServiceDisconnected(ComponentName name) {
        radio.serviceBound = false;
    }
}
