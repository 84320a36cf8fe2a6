/*
 * Applies the playlist manager's results to the activity. A loaded or expanded broadcast carries a
 * playlist that replaces the activity's playlist. The new playlist takes the saved repeat mode and
 * the current playlist mode, and it is handed to the audio service and bound to the list. The
 * loaded path also saves it and refreshes now-playing, while the expanded path hides the refresh
 * spinner. A not-loaded broadcast starts an expansion, so a failed load leads on to an EXPAND
 * request and later an expanded broadcast.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

    /**
     * Receives broadcasts from the playlist manager.
     */
    public class Radio44617$PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * The owning activity, whose playlist, audioService and progressPoller fields this
         * receiver reads and replaces.
         */
        final Radio44617 activity;

        public Radio44617$PlaylistManagerReceiver(final Radio44617 activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev253178.app305041.Radio44617.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist, or holds one that isSamePlaylist matches with the old playlist.
                // That decides whether the service is given the new one again below.
                boolean audioServicePlaylist = false;
                if ((activity.audioService != null)
                        && ((activity.audioService.getPlaylist() == null) || (activity.audioService.getPlaylist().isSamePlaylist(
                        activity.playlist)))) {
                    audioServicePlaylist = true;
                }

                // Every loaded or expanded playlist gets the saved repeat mode.
                RepeatMode savedRepeatMode = activity.savedRepeatMode();

                // Rebuild the playlist
                PlaylistMode playlistMode = activity.currentPlaylistMode();
                // currentPlaylistMode was read above while the old playlist was still in place, so
                // the outgoing mode carries over. A null extra leaves everything unchanged and
                // also skips the save and the now-playing refresh.
                Playlist newPlaylist = intent.getParcelableExtra(
                        "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
                if (newPlaylist != null) {
                    activity.playlist = newPlaylist;
                    activity.playlist.setRepeatMode(savedRepeatMode);
                    activity.playlist.setPlaylistMode(playlistMode);

                    // Set the new playlist in the service
                    activity.attachPlaylistToService(activity.playlist);

                    // Restore the list position
                    activity.restoreListPosition(activity.getListView());

                    // Only the load path saves here, because the expand request already asks the
                    // manager to save after expanding.
                    activity.savePlaylist();

                    // If the service was on this playlist (or had none) before the swap, it gets
                    // the new playlist again and is refreshed. That holds even where
                    // attachPlaylistToService returned early because the service's playlist did
                    // not match the new one.
                    if (audioServicePlaylist) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.refresh();
                    }

                    activity.updateNowPlaying();

                    // Blink the time while paused
                    if ((activity.audioService != null) && (activity.isPlayingPlaylist())) {
                        if (activity.audioService.getState() == PlaybackState.Paused) {
                            if ((activity.progressPoller != null)) {
                                activity.progressPoller.start();
                            }
                        }
                    }

                }
            } else if ("com.mivorio.dev253178.app305041.Radio44617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load falls back to expanding, which sends an EXPAND request and shows
                // the refresh spinner.
                activity.expandPlaylist();
            } else if ("com.mivorio.dev253178.app305041.Radio44617.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The same decision as the loaded path, made before the swap.
                boolean audioServicePlaylist = false;
                if ((activity.audioService != null)
                        && ((activity.audioService.getPlaylist() == null) || (activity.audioService.getPlaylist().isSamePlaylist(
                        activity.playlist)))) {
                    audioServicePlaylist = true;
                }

                RepeatMode savedRepeatMode = activity.savedRepeatMode();

                // Rebuild the playlist
                PlaylistMode playlistMode = activity.currentPlaylistMode();
                Playlist newPlaylist = intent.getParcelableExtra(
                        "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
                if (newPlaylist != null) {
                    activity.playlist = newPlaylist;
                    activity.playlist.setRepeatMode(savedRepeatMode);
                    activity.playlist.setPlaylistMode(playlistMode);

                    // Set the new playlist in the service
                    activity.attachPlaylistToService(activity.playlist);

                    // Restore the list position
                    activity.restoreListPosition(activity.getListView());

                    if (audioServicePlaylist) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.refresh();
                    }
                }

                // The spinner is hidden even when the broadcast carried no playlist.
                activity.hideRefreshProgress();
            } else if ("com.mivorio.dev253178.app305041.Radio44617.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // The playlist was saved. Nothing to do here.
            } else if ("com.mivorio.dev253178.app305041.Radio44617.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get the error
                String errorString = intent.getStringExtra(
                        "com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS");
                // The status name is matched exactly to a PlaylistStatus constant. An unknown name
                // returns quietly, and only ERROR_EXPANDING hides the refresh spinner.
                if (errorString != null) {
                    PlaylistStatus status;
                    try {
                        status = PlaylistStatus.valueOf(errorString);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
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
