/*
 * Applies results from the playlist manager service to the activity. A loaded or expanded playlist
 * replaces activity.playlist, takes on the saved repeat mode and the current playlist mode, is
 * synced into the audio service and is shown in the list. A load that finds nothing starts an
 * expansion, whose result comes back as PLAYLIST_EXPANDED. An expansion result or an
 * ERROR_EXPANDING error hides the refresh spinner. Like the other receivers, it is registered in
 * onStart and unregistered in onStop.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44630$PlaylistManagerReceiver extends BroadcastReceiver {

    final Radio44630 activity;

    public Radio44630$PlaylistManagerReceiver(Radio44630 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action =  intent.getAction();
        if ("com.mivorio.dev253178.app305041.Radio44630.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before activity.playlist is replaced, so it compares the service's playlist
            // with the old one. It is true when the service is bound and either holds no playlist
            // or holds one that isSamePlaylist matches to the current one.
            boolean audioServiceRunning =
                    activity.audioService != null &&
                    (activity.audioService.getPlaylist() == null ||
                     activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            // Both modes are read before the playlist is replaced, because getPlaylistMode reads
            // activity.playlist first. Read afterwards, it would return the mode stored in the
            // received playlist rather than the one in use.
            RepeatMode repeatMode = activity.savedRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist playlist = intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                // syncServicePlaylist returns early when the service holds an unrelated playlist,
                // so the explicit setPlaylist below is what hands over the new playlist whenever
                // audioServiceRunning was true.
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                // Only a load saves the playlist here; an expansion is saved by the manager
                // itself, because expandPlaylist sets SAVE_AFTER_EXPANDING.
                activity.savePlaylist();
                if (audioServiceRunning) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                activity.updatePlaybackUi();
                // The list and UI were just rebuilt, so a service paused on this playlist gets its
                // indicator restarted, matching showPausedState.
                if (activity.audioService != null &&
                    activity.isPlaylistPlaying() &&
                    (activity.audioService.getState() == PlaybackState.Paused)) {
                    if (activity.cacheListener != null)
                        activity.cacheListener.start();
                }
            }
        } else if ("com.mivorio.dev253178.app305041.Radio44630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // expandPlaylist starts the expansion and shows the spinner; the outcome arrives as
            // PLAYLIST_EXPANDED or ERROR.
            activity.expandPlaylist();
        } else if ("com.mivorio.dev253178.app305041.Radio44630.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean audioServiceRunning = activity.audioService != null &&
                    (activity.audioService.getPlaylist() == null ||
                     activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            RepeatMode repeatMode = activity.savedRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist playlist = intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                if (audioServiceRunning) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            // Runs even when the extra carried no playlist, so the spinner never stays up after an
            // expansion reply.
            activity.hideRefreshProgress();
        } else if ("com.mivorio.dev253178.app305041.Radio44630.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusText = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS");
            if (statusText != null) {
                // valueOf throws for a status name that PlaylistStatus does not define; statuses
                // other than ERROR_EXPANDING change nothing.
                PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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
