/*
 * Binds the AudioService to Radio44628. On connect it stores the service, marks it bound,
 * refreshes the progress display and restarts time-text blinking when paused. It then reconciles
 * the activity's playlist with the service's. An empty service receives the activity's playlist. A
 * service already playing the same source hands its playlist to the activity and the list adapter.
 * Disconnection clears only serviceBound, and audioService keeps its reference.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class RadioServiceConnection2 implements ServiceConnection
{
    final Radio44628 radio;
    
    RadioServiceConnection2(final Radio44628 radio44628) {
        this.radio = radio44628;
    }
    
    @Override
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        this.radio.audioService = (AudioService)((ServiceBinder)binder).getService();
        this.radio.serviceBound = true;
        final Radio44628 radio = this.radio;
        // Runs straight after binding, so the shown position reflects the service at once.
        this.radio.updateProgress();
        // blinkTimeText runs only when the service is paused on this activity's playlist.
        if (this.radio.audioService != null && this.radio.isPlayingPlaylist() && this.radio.audioService.getState() == PlaybackState.Paused) {
            this.radio.blinkTimeText();
        }
        if (this.radio.playlist != null && this.radio.audioService != null) {
            final Playlist playlist = this.radio.audioService.getPlaylist();
            // If the service has a null or empty playlist, the activity's playlist is pushed into
            // the service and the service is refreshed.
            if (playlist == null || playlist.size() == 0) {
                this.radio.audioService.setPlaylist(this.radio.playlist);
                this.radio.audioService.refresh();
            }
            else if (this.radio.playlist.isSameSource(playlist)) {
                this.radio.playlist = playlist;
                this.radio.audioService.refresh();
                final Radio44628 radio2 = this.radio;
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.radio.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            final Radio44628 radio3 = this.radio;
        }
    }
    
    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
        this.radio.serviceBound = false;
    }
}
