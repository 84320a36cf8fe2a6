package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.ListAdapter;

/**
 * Connection to the AudioService; syncs the playlist with the service once connected.
 *
 */
final class PlayerServiceConnection5 implements ServiceConnection {
    final Radio44641 activity;

    PlayerServiceConnection5(Radio44641 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The binder must wrap an AudioService, or the casts throw ClassCastException.
        // audioService is set before updateNowPlaying uses it.
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.serviceBound = true;

        Radio44641.getTag();
        activity.updateNowPlaying();

        // Only a paused player starts the time blinking; a stopped or preparing one is left as is.
        if (activity.audioService != null
                && activity.isPlayingThisPlaylist()
                && activity.audioService.getState() == PlaybackState.Paused) {
            activity.cacheProgress.start();
        }

        if (activity.playlist != null && activity.audioService != null) {
            Playlist p = activity.audioService.getPlaylist();
            // A null or empty service playlist is replaced by the activity's list. If the sources
            // differ, neither side changes.
            if (p == null || p.size() == 0) {
                // service has no playlist yet, give it the activity's playlist
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
            } else if (activity.playlist.isSameSource(p)) {
                // switch over to the service's playlist
                activity.playlist = p;
                activity.audioService.refresh();
                Radio44641.getTag();
                // After adopting the service's playlist, the adapter is repointed so both show the
                // same instance.
                ListAdapter adapter = activity.getListAdapter();
                if (adapter != null) {
                    ((PlaylistAdapter)adapter).setPlaylist(activity.playlist);
                }
            }
            Radio44641.getTag();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Only the flag is cleared; audioService keeps its last reference.
        activity.serviceBound = false;
    }
}
