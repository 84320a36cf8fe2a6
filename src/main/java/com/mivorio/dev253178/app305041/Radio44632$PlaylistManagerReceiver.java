/*
 * Applies the results of the playlist manager service to Radio44632. A loaded or expanded playlist
 * arrives as a Parcelable extra. The receiver stamps it with the saved repeat mode and the current
 * playlist mode, makes it the activity's playlist, hands it to the audio service, and rebinds the
 * list adapter. The service's playlist is also replaced only if the service was already on this
 * playlist, or had none, before the swap. PLAYLIST_NOT_LOADED falls back to expanding from
 * resources, and expansion results and errors close the refresh spinner.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44632$PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Activity whose playlist, audioService and indicator fields are read and replaced here.
         */
        final Radio44632 activity;

        public Radio44632$PlaylistManagerReceiver(Radio44632 activity) {
                this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Radio44632 activity = this.activity;
                if ("com.mivorio.dev253178.app305041.Radio44632.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                        // Computed before activity.playlist is replaced, so it compares the
                        // service against the previous playlist; a service with no playlist also
                        // counts as attached.
                        boolean isAttachedToService = activity.audioService != null && 
                                        (activity.audioService.getPlaylist() == null || 
                                        activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
                        RepeatMode repeatMode = activity.savedRepeatMode();
                        // Read while activity.playlist is still the old one, so the new playlist
                        // takes the mode the old one had.
                        PlaylistMode playlistMode = activity.getPlaylistMode();

                        Playlist playlist = (Playlist) intent.getParcelableExtra(
                                        "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
                        if (playlist != null) {
                                activity.playlist = playlist;
                                playlist.setRepeatMode(repeatMode);
                                playlist.setPlaylistMode(playlistMode);
                                // Carries the service's current track and state over to the new
                                // playlist before the adapter shows it.
                                activity.attachPlaylistToService(activity.playlist);
                                activity.updateListAdapter(activity.getListView());
                                // Persists the loaded playlist through the manager's SAVE action.
                                activity.savePlaylist();
                                if (isAttachedToService) {
                                        // Done only when the service was following this playlist,
                                        // so playback of another screen's list is left alone.
                                        activity.audioService.setPlaylist(activity.playlist);
                                        activity.audioService.refresh();
                                }
                                
                                activity.refreshPlaybackUi();
                                // The same steps as the Paused broadcast: restart the indicator if
                                // the service is paused on this playlist.
                                if (activity.audioService != null && activity.isPlayingThisPlaylist() && 
                                                activity.audioService.getState() == PlaybackState.Paused) {
                                        if (activity.loadingIndicator != null) {
                                                activity.loadingIndicator.start();
                                        }
                                }
                        }
                }
                else if ("com.mivorio.dev253178.app305041.Radio44632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                        // With nothing saved to load, the playlist is rebuilt from the resource
                        // arrays by expansion.
                        activity.expandPlaylist();
                }
                else if ("com.mivorio.dev253178.app305041.Radio44632.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        boolean isAttachedToService = activity.audioService != null && 
                                        (activity.audioService.getPlaylist() == null || 
                                        activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

                        RepeatMode repeatMode = activity.savedRepeatMode();
                        PlaylistMode playlistMode = activity.getPlaylistMode();

                        Playlist playlist = (Playlist) intent.getParcelableExtra(
                                        "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
                        if (playlist != null) {
                                // Same steps as a load, but nothing is saved here; expandPlaylist
                                // already asks the manager to save after expanding.
                                activity.playlist = playlist;
                                playlist.setRepeatMode(repeatMode);
                                playlist.setPlaylistMode(playlistMode);
                                activity.attachPlaylistToService(activity.playlist);
                                activity.updateListAdapter(activity.getListView());
                                if (isAttachedToService) {
                                        activity.audioService.setPlaylist(activity.playlist);
                                        activity.audioService.refresh();
                                }
                        }
                        // Runs even when no playlist came back, so the refresh spinner never stays
                        // up after an expansion reply.
                        activity.hideRefreshProgress();
                }
                else if ("com.mivorio.dev253178.app305041.Radio44632.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                }
                else if ("com.mivorio.dev253178.app305041.Radio44632.PlaylistManager.broadcast.ERROR".equals(action)) {
                        String reason = 
                                        intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS");
                        if (reason != null) {
                                // valueOf throws IllegalArgumentException if STATUS names no
                                // PlaylistStatus constant.
                                PlaylistStatus status = PlaylistStatus.valueOf(reason);
                                switch (status) {
                                case ERROR_EXPANDING:
                                        // Only an expansion error closes the spinner; other
                                        // statuses change nothing.
                                        activity.hideRefreshProgress();
                                        break;
                                default:
                        break;
                                }
                        }
                }
        }
}
