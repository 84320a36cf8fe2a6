/*
 * Applies results from the playlist manager service to the Radio44643 activity. A loaded or
 * expanded playlist replaces the activity's playlist and keeps the saved repeat mode and the
 * current playlist mode. It is then synced with the audio service and shown in the list. A failed
 * load asks for an expansion instead, and expansion results and expansion errors hide the refresh
 * spinner. The activity creates one instance in onStart and unregisters it in onStop.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44643$PlaylistManagerReceiver extends BroadcastReceiver {

    final Radio44643 activity;

    public Radio44643$PlaylistManagerReceiver(Radio44643 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        boolean servicePlaylistBound = false;
        PlaylistStatus status;

        String action = intent.getAction();
        if ("com.mivorio.dev253178.app305041.Radio44643.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

            // Computed before the playlist is replaced, so it compares the service's playlist with
            // the old one: true when the service has no playlist yet or holds the same playlist.
            servicePlaylistBound = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                    || activity.audioService.getPlaylist().isSamePlaylist(
                    activity.playlist));

            // Both modes are read before the swap; getPlaylistMode prefers the old playlist's
            // mode, which is then carried onto the new object.
            RepeatMode rm = activity.savedRepeatMode();
            PlaylistMode pm = activity.getPlaylistMode();

            Playlist loadedPlaylist = (Playlist) intent.getParcelableExtra(
                    "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");

            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(rm);
                activity.playlist.setPlaylistMode(pm);
                // syncServicePlaylist moves the service's current track index onto the new object.
                // setupList then rebinds the adapter and restores the saved scroll position, and
                // the loaded copy is sent back to the manager to be saved.
                activity.syncServicePlaylist(activity.playlist);
                activity.setupList(activity.getListView());
                activity.savePlaylist();

                // When the service held no playlist or this one, it is pointed at the new object
                // and refreshed.
                if (servicePlaylistBound) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }

                activity.updateNowPlaying();

                // A paused track keeps the progress poller running after the list is rebuilt.
                if (activity.audioService != null
                        && activity.isPlayingThisPlaylist()
                        && activity.audioService.getState() == PlaybackState.Paused) {
                    if (activity.progressPoller != null) {
                        activity.progressPoller.start();
                    }
                }
            }
        }

        else if ("com.mivorio.dev253178.app305041.Radio44643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {

            // A playlist that could not be loaded is rebuilt by expansion; the answer comes back
            // as PLAYLIST_EXPANDED or ERROR.
            activity.expandPlaylist();
        }
        else if ("com.mivorio.dev253178.app305041.Radio44643.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {

            servicePlaylistBound = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                       || activity.audioService.getPlaylist().isSamePlaylist(
                       activity.playlist));

            RepeatMode rm = activity.savedRepeatMode();
            PlaylistMode pm = activity.getPlaylistMode();

            Playlist expandedPlaylist = (Playlist) intent.getParcelableExtra(
                    "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");

            if (expandedPlaylist != null) {

                // Same steps as a load, except that this receiver requests no save; expandPlaylist
                // already sets SAVE_AFTER_EXPANDING on the request.
                activity.playlist = expandedPlaylist;
                activity.playlist.setRepeatMode(rm);
                activity.playlist.setPlaylistMode(pm);
                activity.syncServicePlaylist(activity.playlist);
                activity.setupList(activity.getListView());

                if (servicePlaylistBound) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }

            // The spinner is hidden even when the broadcast carries no playlist.
            activity.hideRefreshProgress();
        }
        else if ("com.mivorio.dev253178.app305041.Radio44643.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {

            // No need to do anything.
        }
        else if ("com.mivorio.dev253178.app305041.Radio44643.PlaylistManager.broadcast.ERROR".equals(action)) {

            String statusAction = intent.getStringExtra(
                    "com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS");
            if (statusAction != null) {
                // STATUS must name a PlaylistStatus constant or valueOf throws. Only
                // ERROR_EXPANDING has an effect, stopping the spinner that expandPlaylist started.
                status = PlaylistStatus.valueOf(statusAction);
                switch (status) {
                    case ERROR_EXPANDING: {
                        activity.hideRefreshProgress();
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
}
