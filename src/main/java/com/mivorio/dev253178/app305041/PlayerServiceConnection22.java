/*
 * Binds Radio44613 to the AudioService. It stores the service, sets bound, refreshes now-playing,
 * and calls pauseLoadingIndicator when this activity's playlist is attached and paused. It then
 * reconciles playlists, so the service, activity and adapter agree on which Playlist object they
 * use.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection22 implements ServiceConnection {
    final Radio44613 radio;

    PlayerServiceConnection22(Radio44613 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName component, IBinder service) {
        this.radio.audioService = (AudioService) ((ServiceBinder) service).getService();
        this.radio.bound = true;
        this.radio.updateNowPlaying();
        if (this.radio.audioService != null && this.radio.isPlayingAttached() && this.radio.audioService.getState() == PlaybackState.Paused) {
            this.radio.pauseLoadingIndicator();
        }
        // With no attached playlist, or a service object that came back null, the playlists are
        // left untouched.
        if (this.radio.attachedPlaylist == null || this.radio.audioService == null) {
        } else {
            Playlist servicePlaylist = this.radio.audioService.getPlaylist();
            // A service with a null or empty playlist takes over this one.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                this.radio.audioService.setPlaylist(this.radio.attachedPlaylist);
                this.radio.audioService.refresh();
            } else if (this.radio.attachedPlaylist.isSameSource(servicePlaylist)) {
                this.radio.attachedPlaylist = servicePlaylist;
                this.radio.audioService.refresh();
                PlaylistAdapter adapter = (PlaylistAdapter) this.radio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName component) {
        // Only the flag changes; audioService still refers to the last service.
        this.radio.bound = false;
    }
}
