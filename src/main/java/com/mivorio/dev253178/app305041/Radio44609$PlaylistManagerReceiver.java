/*
 * Applies playlist-manager broadcasts to the player activity. A loaded or expanded playlist
 * replaces the activity's playlist, inherits the current repeat and shuffle modes, takes over the
 * service's playback position and is shown in the list. The service's playlist is replaced only
 * when the service had none or was already playing the activity's previous playlist, a check made
 * before the activity's field is overwritten. A not-loaded broadcast starts an expansion, and
 * expanded or expanding-error broadcasts hide the refresh spinner.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44609$PlaylistManagerReceiver extends
        BroadcastReceiver {

    final Radio44609 activity;

    public Radio44609$PlaylistManagerReceiver(Radio44609 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.mivorio.dev253178.app305041.Radio44609.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {

            // Decided against the old activity playlist before it is replaced below; after the
            // replacement the comparison would be against the new playlist.
            boolean updateServicePlaylist = false;
            if (activity.audioService != null) {
                Playlist servicePlaylist = activity.audioService
                        .getPlaylist();
                if (servicePlaylist == null) {
                    updateServicePlaylist = true;
                } else if (servicePlaylist.isSamePlaylist(activity.playlist)) {
                    updateServicePlaylist = true;
                }
            }

            // Both modes are read before activity.playlist is replaced, so the loaded playlist
            // inherits the mode of the one it replaces (or of the service, or SEQUENTIAL) instead
            // of keeping its own.
            RepeatMode repeatMode = activity.savedRepeatMode();
            PlaylistMode flowMode = activity.getPlaylistMode();
            Playlist loadedPlaylist = (Playlist) intent
                    .getParcelableExtra(
                            "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
            if (loadedPlaylist != null) {

                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(flowMode);

                // syncServicePlaylist copies the service's current track index and playback state
                // into the new playlist and hands it to the service when the service's playlist
                // matches or is missing.
                activity.syncServicePlaylist(activity.playlist);

                activity.restoreListState(activity.getListView());
                // Only the load path saves right away; expand requests carry SAVE_AFTER_EXPANDING
                // instead.
                activity.savePlaylist();

                // updateServicePlaylist can only be true when audioService was non-null, which
                // guards the calls below.
                if (updateServicePlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }

                // Ensure buttons reflect correct state once playlist
                // loaded
                activity.refreshPlaybackUi();

                // A paused service needs the progress indicator restarted, since refreshPlaybackUi
                // only sets title, time and buttons.
                if ((activity.audioService != null)
                        && activity.isPlayingPlaylist()) {
                    if (activity.audioService.getState() == PlaybackState.Paused) {
                        activity.startProgressIndicator();
                    }
                }
            }
        } else if ("com.mivorio.dev253178.app305041.Radio44609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // With no stored playlist, an expansion from the resource arrays is requested instead.
            activity.expandPlaylist();
        } else if ("com.mivorio.dev253178.app305041.Radio44609.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
            // Nothing to do
        } else if ("com.mivorio.dev253178.app305041.Radio44609.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {

            // Same check and replacement as the load path, without the immediate save and the
            // paused-indicator step.
            boolean updateServicePlaylist = false;
            if (activity.audioService != null) {
                Playlist servicePlaylist = activity.audioService
                        .getPlaylist();
                if (servicePlaylist == null) {
                    updateServicePlaylist = true;
                } else if (servicePlaylist.isSamePlaylist(activity.playlist)) {
                    updateServicePlaylist = true;
                }
            }

            RepeatMode repeatMode = activity.savedRepeatMode();
            PlaylistMode flowMode = activity.getPlaylistMode();
            Playlist loadedPlaylist = (Playlist) intent
                    .getParcelableExtra(
                            "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
            if (loadedPlaylist != null) {

                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(flowMode);

                activity.syncServicePlaylist(activity.playlist);

                activity.restoreListState(activity.getListView());

                if (updateServicePlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            // Runs even when the broadcast carries no playlist, so the spinner stops after every
            // expanded broadcast.
            activity.hideRefreshProgress();
        } else if ("com.mivorio.dev253178.app305041.Radio44609.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
            String playlistStatus = intent
                    .getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS");
            if (playlistStatus != null) {
                // valueOf throws for an unknown status name; only ERROR_EXPANDING has a handler,
                // which stops the refresh spinner.
                PlaylistStatus status = PlaylistStatus
                        .valueOf(playlistStatus);
                switch (status) {
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
