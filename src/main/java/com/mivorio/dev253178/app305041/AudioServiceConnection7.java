package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.ListAdapter;

/**
 * Connection to the AudioService; syncs the playlist with the service once connected.
 *
 */
final class AudioServiceConnection7 implements ServiceConnection {
    final Radio44640 activity;

    AudioServiceConnection7(Radio44640 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The binder must wrap an AudioService, or these casts throw ClassCastException.
        // audioService is set before updatePlaybackUi reads it.
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.serviceBound = true;

        activity.updatePlaybackUi();

        // Only a paused player blinks the time; a stopped or preparing one is left alone.
        if (activity.audioService != null
                && activity.isPlaylistPlaying()
                && activity.audioService.getState() == PlaybackState.Paused) {
            activity.startBlinking();
        }

        if (activity.playlist != null && activity.audioService != null) {
            Playlist p = activity.audioService.getPlaylist();
            // If the service has a null or empty playlist, it takes the activity's list. If the
            // sources differ, each side keeps its own list.
            if (p == null || p.size() == 0) {
                // service has no playlist yet, give it the activity's playlist
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
            } else if (activity.playlist.isSameSource(p)) {
                // switch over to the service's playlist
                activity.playlist = p;
                activity.audioService.refresh();
                // After the activity adopts the service's playlist, the adapter is repointed so
                // the rows show the same instance.
                ListAdapter adapter = activity.getListAdapter();
                if (adapter != null) {
                    ((PlaylistAdapter)adapter).setPlaylist(activity.playlist);
                }
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Only the flag is cleared; audioService still holds its last reference.
        activity.serviceBound = false;
    }
}
