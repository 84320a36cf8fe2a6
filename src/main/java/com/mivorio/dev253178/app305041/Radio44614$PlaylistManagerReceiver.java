/*
 * Applies the results of the playlist manager service to the activity. A loaded or expanded
 * playlist replaces the activity's playlist, takes the saved repeat mode and the current playback
 * order, is handed to the audio service and is rebound to the list. A failed load starts an
 * expansion instead. Only the loaded path writes the playlist back to storage, and only expansion
 * and expansion errors clear the refresh spinner.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44614$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Radio44614 activity;

    public Radio44614$PlaylistManagerReceiver(Radio44614 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.mivorio.dev253178.app305041.Radio44614.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Worked out before the playlist is replaced: true when the service has no playlist or
            // holds the activity's old one, so the new copy should take its place in the service.
            boolean serviceWasPlaying = (activity.audioService != null) &&
                    (activity.audioService.getPlaylist() == null
                            || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            // Repeat mode comes from preferences and order from the current playlist or service,
            // so the settings carry over to the freshly loaded object.
            RepeatMode repeatMode = activity.savedRepeatMode();
            PlaylistMode playlistMode = activity.getPlaybackOrder();
            Playlist p = intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
            // A missing PLAYLIST extra leaves the playlist, the service and the UI unchanged.
            if (p != null)
            {
                activity.playlist = p;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                // Aligns the current index with the track the service is on before the list is
                // rebound.
                activity.syncServicePlaylist(activity.playlist);
                activity.setupListAdapter(activity.getListView());
                activity.savePlaylist();
                // Repeats the hand-over even when syncServicePlaylist returned early because the
                // service's playlist no longer matched the new copy.
                if (serviceWasPlaying)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                activity.updatePlaybackUi();
                // If the service is paused on this playlist, the paused-state progress animator is
                // restarted.
                if (activity.audioService != null && activity.isPlayingPlaylist())
                {
                    PlaybackState state = activity.audioService.getState();
                    if (state == PlaybackState.Paused)
                    {
                        if (activity.progressAnimator != null)
                            activity.progressAnimator.start();
                    }
                }
            }
        } else if ("com.mivorio.dev253178.app305041.Radio44614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action))
        {
            // No stored playlist could be loaded, so the activity asks the manager to build one
            // from resources.
            activity.expandPlaylist();
        } else if ("com.mivorio.dev253178.app305041.Radio44614.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action))
        {
            // Same steps as the loaded branch, except the playlist is not saved here; the expand
            // request already asks the manager to save.
            boolean serviceWasPlaying = (activity.audioService != null) &&
                    (activity.audioService.getPlaylist() == null
                            || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            RepeatMode repeatMode = activity.savedRepeatMode();
            PlaylistMode playlistMode = activity.getPlaybackOrder();
            Playlist p = intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
            if (p != null)
            {
                activity.playlist = p;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.setupListAdapter(activity.getListView());
                if (serviceWasPlaying)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            // Runs even when the PLAYLIST extra is missing, so the spinner is cleared either way.
            activity.hideRefreshProgress();
        } else if ("com.mivorio.dev253178.app305041.Radio44614.PlaylistManager.broadcast.ERROR".equals(action))
        {
            String status = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS");
            if (status != null)
            {
                // valueOf throws on an unknown status name; only ERROR_EXPANDING has a visible
                // effect, and other statuses are ignored.
                PlaylistStatus pls = PlaylistStatus.valueOf(status);
                switch (pls)
                {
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
