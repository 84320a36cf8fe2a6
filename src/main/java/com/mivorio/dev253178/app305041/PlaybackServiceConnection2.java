package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stores the bound audio service and reconciles the playlist the service already holds with the
 * activity's own.
 */
final class PlaybackServiceConnection2 implements ServiceConnection {

    PlaybackServiceConnection2(Radio44618 activity) {
        this.radio = activity;
    }

    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The binder must be a ServiceBinder. Any other binder throws ClassCastException here.
        this.radio.audioService = ((AudioService) (((ServiceBinder) service).getService()));
        this.radio.bound = true;
        this.radio.refreshPlaybackUi();

        // A paused service shows its paused state only when isPlaylistPlaying() holds.
        if(this.radio.audioService!=null&&this.radio.isPlaylistPlaying()) {
            PlaybackState currentState = this.radio.audioService.getState();
            if(currentState==PlaybackState.Paused) {
                this.radio.showPausedState();
            }
        }

        if((this.radio.playlist!=null)&&(this.radio.audioService!=null)) {
            Playlist audioPlaylist = this.radio.audioService.getPlaylist();
            // A non-empty service playlist is adopted, and the adapter repointed, only when
            // it is this station's own. An empty or missing one is replaced by the activity's
            // playlist.
            if((audioPlaylist!=null)&&(audioPlaylist.size()!=0)) {
                if(this.radio.playlist.isSameSource(audioPlaylist)) {
                    this.radio.playlist = audioPlaylist;
                    this.radio.audioService.refresh();
                    PlaylistAdapter adapter = (PlaylistAdapter) this.radio.getListAdapter();
                    if(adapter!=null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
            } else {
                this.radio.audioService.setPlaylist(this.radio.playlist);
                this.radio.audioService.refresh();
            }
        }
    }

    public final void onServiceDisconnected(ComponentName className) {
        // Only the flag is cleared; audioService keeps its last reference.
        this.radio.bound = false;
    }

    final Radio44618 radio;
}
