/*
 * Applies the playlist manager service's replies to the activity. A loaded or expanded playlist
 * replaces activity.playlist, keeps the user's repeat and shuffle settings and is bound to the
 * list. It is also handed to the audio service when that service had no playlist or had the same
 * one. A failed load falls back to expandPlaylist(), and both the expanded reply and the expansion
 * error hide the refresh spinner started there.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class Radio44620$PlaylistManagerReceiver extends BroadcastReceiver {
    final Radio44620 activity;

    public Radio44620$PlaylistManagerReceiver(Radio44620 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.mivorio.dev253178.app305041.Radio44620.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before activity.playlist is replaced, because it compares the service's
            // playlist with the old one; it is false when no service reference is held.
            boolean applyToService = (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
            Playlist newPlaylist = null;
            // Both modes are read before the assignment below, because getPlaylistMode() reads
            // activity.playlist first and would otherwise return the incoming playlist's mode. The
            // repeat mode comes from the saved preference.
            RepeatMode initialRepeatMode = activity.savedRepeatMode();
            PlaylistMode initialPlaylistMode = activity.getPlaylistMode();
            newPlaylist = intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(initialRepeatMode);
                activity.playlist.setPlaylistMode(initialPlaylistMode);
                // applyPlaylist() carries the current track index and playback state over from the
                // service's copy before handing the playlist to the service.
                activity.applyPlaylist(activity.playlist);
                activity.bindListAdapter(activity.getListView());
                // Only the loaded branch saves here; the expand request already asks the manager
                // to save after expanding.
                activity.savePlaylist();

                if (applyToService) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }

                Radio44620.showsArtwork();
                Radio44620.showsPosition();
                activity.refreshPlaybackUi();

                if (activity.audioService != null) {
                    // A paused player gets its progress timer restarted, as in the audio
                    // receiver's Paused branch.
                    if (activity.isPlaylistPlaying() && activity.audioService.getState() == PlaybackState.Paused) {
                        if (activity.progressTimer != null) {
                            activity.progressTimer.start();
                        }
                    }
                }

                Radio44620.usesAudioCache();
            }
        } else if ("com.mivorio.dev253178.app305041.Radio44620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // When nothing could be loaded, the playlist is rebuilt from the resource arrays
            // through an expand request.
            activity.expandPlaylist();
        } else if ("com.mivorio.dev253178.app305041.Radio44620.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean applyToService = (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
            RepeatMode initialRepeatMode = activity.savedRepeatMode();
            PlaylistMode initialPlaylistMode = activity.getPlaylistMode();
            Playlist newPlaylist = intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(initialRepeatMode);
                activity.playlist.setPlaylistMode(initialPlaylistMode);
                activity.applyPlaylist(activity.playlist);
                activity.bindListAdapter(activity.getListView());

                if (applyToService) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }

                Radio44620.usesAudioCache();
            }
            // The spinner is hidden even when the reply carried no playlist.
            activity.hideRefreshProgress();
        } else if ("com.mivorio.dev253178.app305041.Radio44620.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // nothing to do once the playlist is saved
        } else if ("com.mivorio.dev253178.app305041.Radio44620.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusText = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS");
            if (statusText != null) {
                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect, which is to end the refresh spinner.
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
