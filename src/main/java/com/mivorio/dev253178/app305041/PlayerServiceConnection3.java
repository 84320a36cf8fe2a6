/*
 * Connects Radio44612 to the AudioService. After storing the service, setting serviceBound and
 * refreshing now-playing, it restores the playback state when the service is paused on this
 * playlist. It then aligns the playlists: an empty service takes the activity's list, and a
 * service list from the same source replaces the activity's and the adapter's copy.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection3 implements ServiceConnection {
    final Radio44612 radio;

    PlayerServiceConnection3(Radio44612 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName component, IBinder service) {
        this.radio.audioService = (AudioService) ((ServiceBinder) service).getService();
        this.radio.serviceBound = true;
        Radio44612.logBinding();
        this.radio.updateNowPlaying();
        // Restoring applies only when the service holds this playlist and reports
        // PlaybackState.Paused.
        if (this.radio.audioService != null && this.radio.isPlayingThisPlaylist() && this.radio.audioService.getState() == PlaybackState.Paused) {
            Radio44612.restorePlaybackState(this.radio);
        }
        if (this.radio.playlist == null || this.radio.audioService == null) {
        } else {
            Playlist servicePlaylist = this.radio.audioService.getPlaylist();
            // A service with a null or empty playlist takes over this one.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                this.radio.audioService.setPlaylist(this.radio.playlist);
                this.radio.audioService.refresh();
            } else if (this.radio.playlist.isSameSource(servicePlaylist)) {
                this.radio.playlist = servicePlaylist;
                this.radio.audioService.refresh();
                Radio44612.getCurrentMode();
                PlaylistAdapter adapter = (PlaylistAdapter) this.radio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            Radio44612.getCurrentMode();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName component) {
        // Unbinding clears only serviceBound; the audioService field stays set.
        this.radio.serviceBound = false;
    }
}
