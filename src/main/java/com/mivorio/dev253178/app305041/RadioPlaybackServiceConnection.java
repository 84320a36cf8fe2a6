package com.mivorio.dev253178.app305041;

/**
 * Stores the bound audio service and reconciles the playlist the service already holds with the
 * activity's own.
 */
final class RadioPlaybackServiceConnection implements
        android.content.ServiceConnection {
    final Radio44619 radio;

    public final void onServiceConnected(android.content.ComponentName className, android.os.IBinder service) {
        // The binder must be a ServiceBinder. Any other binder throws ClassCastException here.
        this.radio.audioService = ((AudioService) (((ServiceBinder) service).getService()));
        this.radio.serviceBound = true;
        this.radio.updatePlaybackUi();
        // A paused service shows its paused state only when isPlayingPlaylist() holds.
        if(this.radio.audioService!=null&&this.radio.isPlayingPlaylist()) {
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
                    PlaylistAdapter adapter = (PlaylistAdapter) this.radio
                            .getListAdapter();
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

    public final void onServiceDisconnected(android.content.ComponentName className) {
        // Only the flag is cleared; audioService keeps its last reference.
        this.radio.serviceBound = false;
    }

    RadioPlaybackServiceConnection(Radio44619 activity) {
        this.radio = activity;
    }

}
