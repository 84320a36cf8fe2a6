/*
 * Applies the playlist manager's results to the radio activity. A loaded or expanded playlist
 * replaces the activity's own, takes the saved repeat mode and the current shuffle setting, is
 * handed to the audio service and rebinds the list; only the loaded branch also asks the manager
 * to save it. A not-loaded result starts an expansion, and the expanded or error broadcast that
 * follows clears the refresh spinner.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PlaylistManagerReceiver extends BroadcastReceiver
{
    /**
     * The activity that receives the playlists; the constructor sets it once.
     */
    final Radio44457 radio;

    public PlaylistManagerReceiver(Radio44457 radio)
    {
        this.radio = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if ("com.mivorio.dev253178.app305041.Radio44457.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // This is computed before radio.playlist is replaced because isSamePlaylist has to
            // compare against the playlist the service already had. It is also true when the
            // service holds no playlist at all.
            boolean playing = radio.audioService != null && (radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().isSamePlaylist(radio.playlist));
            // Both modes are read before the swap, because getPlaylistMode takes its value from
            // the current radio.playlist; the incoming parcel's own modes are then overwritten
            // with these.
            RepeatMode repeatMode = radio.savedRepeatMode();
            PlaylistMode playlistMode = radio.getPlaylistMode();

            Playlist playlist = (Playlist)intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
            if (playlist != null)
            {
                radio.playlist = playlist;
                radio.playlist.setRepeatMode(repeatMode);
                radio.playlist.setPlaylistMode(playlistMode);

                // applyPlaylistToService can carry the service's current track index over to the
                // new list. The list is rebound afterwards so it shows the new playlist.
                radio.applyPlaylistToService(radio.playlist);

                radio.updateListAdapter(radio.getListView());

                // Only a loaded playlist is saved here; an expansion request already carries
                // SAVE_AFTER_EXPANDING.
                radio.savePlaylist();
                // The service is given this playlist only if it was on this playlist or had none,
                // so a different playlist already in progress is not replaced.
                if (playing)
                {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.refresh();
                }

                radio.updateNowPlaying();
                // When a load lands while the player is paused, the indicator is restarted so the
                // screen matches the Paused state set by the audio receiver.
                if (radio.audioService != null && radio.isPlayingPlaylist())
                {
                    if (radio.audioService.getState() == PlaybackState.Paused)
                    {
                        if (radio.loadingIndicator != null)
                        {
                            radio.loadingIndicator.start();
                        }
                    }
                }
            }
        }
        else if ("com.mivorio.dev253178.app305041.Radio44457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // Nothing was loaded, so the activity asks for an expansion; its result comes back as
            // PLAYLIST_EXPANDED or ERROR.
            radio.expandPlaylist();
        }
        else if ("com.mivorio.dev253178.app305041.Radio44457.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            boolean playing = radio.audioService != null && (radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().isSamePlaylist(radio.playlist));
            RepeatMode repeatMode = radio.savedRepeatMode();
            PlaylistMode playlistMode = radio.getPlaylistMode();

            Playlist playlist = (Playlist)intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
            if (playlist != null)
            {
                radio.playlist = playlist;
                radio.playlist.setRepeatMode(repeatMode);
                radio.playlist.setPlaylistMode(playlistMode);

                radio.applyPlaylistToService(radio.playlist);

                radio.updateListAdapter(radio.getListView());

                if (playing)
                {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.refresh();
                }
            }

            // This runs whether or not the parcel held a playlist, so the spinner started by
            // expandPlaylist is cleared either way.
            radio.hideRefreshProgress();
        }
        else if ("com.mivorio.dev253178.app305041.Radio44457.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {

        }
        else if ("com.mivorio.dev253178.app305041.Radio44457.PlaylistManager.broadcast.ERROR".equals(action))
        {
            String statusString = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS");
            // A missing or unknown status name leaves status null and nothing happens; only
            // ERROR_EXPANDING hides the spinner.
            PlaylistStatus status = null;
            if (statusString != null)
            {
                try
                {
                    status = PlaylistStatus.valueOf(statusString);
                }
                catch (IllegalArgumentException e)
                {
                    status = null;
                }
            }

            if (status != null)
            {
                switch (status)
                {
                    case ERROR_EXPANDING:
                    {
                        radio.hideRefreshProgress();
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
    }
}
