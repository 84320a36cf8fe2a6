/*
 * Applies the playlist manager's results to Radio44624. A loaded or expanded playlist replaces the
 * activity's playlist, takes the saved repeat mode and the current playlist mode, is synced into
 * the audio service and bound to the list adapter; a loaded one is also sent back for saving. A
 * failed load starts an expansion, whose result arrives later as a separate broadcast, and the
 * expanded broadcast and an ERROR_EXPANDING error hide the refresh spinner. Whether the service
 * plays this screen's playlist is checked before the swap, because the check compares against the
 * old activity.playlist.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44624$PlaylistManagerReceiver extends BroadcastReceiver {

    final Radio44624 activity;

    public Radio44624$PlaylistManagerReceiver(Radio44624 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean listIsPlaying = false;

        String action = intent.getAction();
        if ("com.mivorio.dev253178.app305041.Radio44624.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            if (activity.audioService != null) {
                Playlist audioPlaylist = activity.audioService.getPlaylist();
                // A service with no playlist counts as playing this one, so the new playlist is
                // handed to it below.
                if (audioPlaylist == null || audioPlaylist.isSamePlaylist(activity.playlist)) {
                    listIsPlaying = true;
                }
            }

            // Both modes are read before the swap; getPlaylistMode reads the old playlist's mode
            // first, so the current shuffle choice carries over to the reloaded list.
            RepeatMode repeatMode = activity.savedRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist newPlaylist = (Playlist) intent.getParcelableExtra(
                    "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
            if (newPlaylist != null) {

                // Set the playlist manager preferences.
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);

                // syncServicePlaylist keeps the service's current track selected in the new list,
                // and returns early without touching the service when the service holds a
                // different playlist.
                activity.syncServicePlaylist(activity.playlist);

                activity.refreshListAdapter(activity.getListView());

                activity.savePlaylist();

                // If this playlist is the service's, hand the new one over.
                if (listIsPlaying) {
                    // listIsPlaying can only be true when audioService was non-null above.
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }

                Radio44624.isAlbumArtEnabled();
                Radio44624.isSeekBarEnabled();
                activity.updatePlaybackUi();
                // A paused track of this playlist restarts the blinking time display, which
                // updatePlaybackUi itself does not start.
                if (activity.audioService != null && activity.isOwnPlaylistPlaying()
                        && activity.audioService.getState() == PlaybackState.Paused) {
                    activity.startBlinking();
                }
                Radio44624.isAudioCacheEnabled();
            }
        } else if ("com.mivorio.dev253178.app305041.Radio44624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // No usable saved playlist was delivered, so a fresh one is built from the template
            // and sent to the playlist manager for expansion.
            activity.expandPlaylist();
        } else if ("com.mivorio.dev253178.app305041.Radio44624.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            // Check if we're looking at the current playlist.
            if (activity.audioService != null) {
                Playlist audioPlaylist = activity.audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.isSamePlaylist(activity.playlist)) {
                    listIsPlaying = true;
                }
            }

            RepeatMode repeatMode = activity.savedRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist newPlaylist = (Playlist) intent.getParcelableExtra(
                    "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
            if (newPlaylist != null) {

                // Set the playlist manager preferences.
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);

                activity.syncServicePlaylist(activity.playlist);

                activity.refreshListAdapter(activity.getListView());

                // If this playlist is the service's, hand the new one over.
                if (listIsPlaying) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }

                Radio44624.isAudioCacheEnabled();
            }
            // The spinner is hidden even when the broadcast carries no playlist.
            activity.hideRefreshProgress();
        } else if ("com.mivorio.dev253178.app305041.Radio44624.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.mivorio.dev253178.app305041.Radio44624.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The STATUS extra must name a PlaylistStatus constant or valueOf throws; only
            // ERROR_EXPANDING is acted on.
            String stateName = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS");
            if (stateName != null) {
                PlaylistStatus state = PlaylistStatus.valueOf(stateName);
                switch (state) {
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
