/*
 * Applies the playlist manager's results to the Radio44611 activity. PLAYLIST_LOADED and
 * PLAYLIST_EXPANDED both adopt the parcelled playlist, re-apply the saved repeat mode and the
 * current play order, pass the playlist to the audio service and rebind the list. LOADED also
 * saves the playlist and refreshes the now-playing display, while EXPANDED ends the refresh
 * spinner. PLAYLIST_NOT_LOADED starts an expansion, whose result comes back here as EXPANDED or
 * ERROR. ERROR with status ERROR_EXPANDING also ends the spinner.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44611$PlaylistManagerReceiver extends BroadcastReceiver {

    public Radio44611$PlaylistManagerReceiver(final Radio44611 radio) {
        this.radio = radio;
    }

    final Radio44611 radio;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev253178.app305041.Radio44611.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before radio.playlist is replaced, so it compares against the old playlist.
            // It is true when the service holds no playlist, or one that isSamePlaylist reports as
            // the activity's.
            boolean hasActiveQueue = radio.audioService != null &&
                    (radio.audioService.getPlaylist() == null ||
                     radio.audioService.getPlaylist().isSamePlaylist(radio.playlist));
            // getPlayOrder still reads the old radio.playlist at this point, so the current
            // shuffle setting carries over to the loaded copy. The repeat mode comes from
            // preferences, not from the file.
            RepeatMode repeatMode = radio.savedRepeatMode();
            PlaylistMode playMode = radio.getPlayOrder();
            Playlist playlist = (Playlist) intent.getParcelableExtra(
                    "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
            if (playlist != null) {
                radio.playlist = playlist;
                radio.playlist.setRepeatMode(repeatMode);
                radio.playlist.setPlaylistMode(playMode);
                // syncServicePlaylist keeps the service's playing index on the new copy. When the
                // service had no playlist or the same one, the block below hands the playlist over
                // again and refreshes it.
                radio.syncServicePlaylist(radio.playlist);

                // Installs or repoints the list adapter and scrolls to the position saved in
                // preferences.
                radio.restoreListState(radio.getListView());
                radio.savePlaylist();
                if (hasActiveQueue) {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.refresh();
                }
                radio.updateNowPlaying();

                // A service left paused on this playlist restarts the progress indicator, as the
                // service receiver does for a Paused state broadcast.
                if (radio.audioService != null && radio.isPlayingPlaylist() &&
                        radio.audioService.getState() == PlaybackState.Paused) {
                    if (radio.progressIndicator != null) {
                        radio.progressIndicator.start();
                    }
                }
            }
        } else if ("com.mivorio.dev253178.app305041.Radio44611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // With no saved copy to load, the playlist is rebuilt from resources. expandPlaylist
            // shows the refresh spinner until EXPANDED or ERROR arrives.
            radio.expandPlaylist();
        } else if ("com.mivorio.dev253178.app305041.Radio44611.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean hasActiveQueue = radio.audioService != null &&
                    (radio.audioService.getPlaylist() == null ||
                     radio.audioService.getPlaylist().isSamePlaylist(radio.playlist));
            RepeatMode repeatMode = radio.savedRepeatMode();
            PlaylistMode playMode = radio.getPlayOrder();
            Playlist playlist = (Playlist)intent.getParcelableExtra(
                    "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
            if (playlist != null) {
                radio.playlist = playlist;
                radio.playlist.setRepeatMode(repeatMode);
                radio.playlist.setPlaylistMode(playMode);
                radio.syncServicePlaylist(radio.playlist);

                radio.restoreListState(radio.getListView());
                if (hasActiveQueue) {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.refresh();
                }
            }
            // The spinner is hidden even when the intent carries no playlist.
            radio.hideRefreshing();
        } else if ("com.mivorio.dev253178.app305041.Radio44611.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.mivorio.dev253178.app305041.Radio44611.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                // STATUS must name a PlaylistStatus constant or valueOf throws. Only
                // ERROR_EXPANDING has an effect.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                    case ERROR_EXPANDING:
                        radio.hideRefreshing();
                        break;

                    default:
                        break;
                }
            }
        }

    }
}
