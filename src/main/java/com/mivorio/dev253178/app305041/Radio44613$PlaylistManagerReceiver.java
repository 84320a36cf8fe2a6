/*
 * Handles results from the playlist manager service for the Radio44613 screen. A loaded or
 * expanded playlist becomes the activity's attached playlist, takes the saved repeat mode and the
 * current playlist mode, is merged with what the audio service is playing, and is shown in the
 * list. A failed load triggers an expansion instead. An ERROR_EXPANDING status only stops the
 * refresh spinner. Loaded and expanded broadcasts differ in that loading also saves the playlist,
 * updates the now-playing display and restores the paused indicator, while expansion always hides
 * the refresh spinner.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the playlist manager.
 */
public class Radio44613$PlaylistManagerReceiver extends BroadcastReceiver {
    final Radio44613 radio;

    public Radio44613$PlaylistManagerReceiver( Radio44613 activity )
    {
        radio = activity;
    }

    @Override
    public void onReceive( Context context, Intent intent )
    {
        String action = intent.getAction();
        if ( "com.mivorio.dev253178.app305041.Radio44613.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
        {
            // playing is decided before attachedPlaylist is replaced. It is true when the service
            // has no playlist or holds the same playlist as the previously attached one, so only
            // then is the new copy handed to the service.
            boolean playing = false;

            if ( ( radio.audioService != null ) && ( ( radio.audioService.getPlaylist() == null ) ||
                    radio.audioService.getPlaylist().isSamePlaylist( radio.attachedPlaylist ) ) )
            {
                playing = true;
            }

            // Both modes are read before the new playlist is attached. getPlaylistMode consults
            // the old attached playlist first, so the user's shuffle and repeat choices carry over
            // to the freshly loaded copy.
            RepeatMode repeatMode = radio.savedRepeatMode();
            PlaylistMode playlistMode = radio.getPlaylistMode();
            Playlist tempPlaylist = ( Playlist ) intent.getParcelableExtra( "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST" );
            if ( tempPlaylist != null )
            {
                radio.attachedPlaylist = tempPlaylist;
                radio.attachedPlaylist.setRepeatMode( repeatMode );
                radio.attachedPlaylist.setPlaylistMode( playlistMode );
                // mergePlaylist copies the service's current index and playback state onto the new
                // copy when the service holds the same playlist. When the service holds an
                // unrelated playlist, it returns without replacing it.
                radio.mergePlaylist( radio.attachedPlaylist );
                radio.refreshList( radio.getListView() );

                // Writes the just-loaded playlist back through the manager's SAVE action under the
                // same file name.
                radio.savePlaylistRequest();

                if ( playing )
                {
                    // audioService is known to be non-null here, because playing was only set to
                    // true after a non-null check.
                    radio.audioService.setPlaylist( radio.attachedPlaylist );
                    radio.audioService.refresh();
                }

                radio.updateNowPlaying();
                // If the service has this playlist paused, the loading indicator is started again,
                // matching what the Paused branch of the audio service receiver does.
                if ( ( radio.audioService != null ) && radio.isPlayingAttached()
                        && ( radio.audioService.getState() == PlaybackState.Paused ) )
                {
                    radio.pauseLoadingIndicator();
                }
            }
        }
        else if ( "com.mivorio.dev253178.app305041.Radio44613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
        {
            // A saved playlist that could not be loaded falls back to an expansion from the track
            // resources; the result later arrives as PLAYLIST_EXPANDED or as ERROR.
            radio.expandPlaylist();
        }
        else if ( "com.mivorio.dev253178.app305041.Radio44613.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
        {
            boolean playing = false;

            if ( ( radio.audioService != null ) && ( ( radio.audioService.getPlaylist() == null ) ||
                    radio.audioService.getPlaylist().isSamePlaylist( radio.attachedPlaylist ) ) )
            {
                playing = true;
            }

            RepeatMode repeatMode = radio.savedRepeatMode();
            PlaylistMode playlistMode = radio.getPlaylistMode();
            Playlist tempPlaylist = ( Playlist ) intent.getParcelableExtra( "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST" );
            if ( tempPlaylist != null )
            {
                radio.attachedPlaylist = tempPlaylist;
                radio.attachedPlaylist.setRepeatMode( repeatMode );
                radio.attachedPlaylist.setPlaylistMode( playlistMode );
                radio.mergePlaylist( radio.attachedPlaylist );
                radio.refreshList( radio.getListView() );

                if ( playing )
                {
                    radio.audioService.setPlaylist( radio.attachedPlaylist );
                    radio.audioService.refresh();
                }
            }

            // The spinner started by expandPlaylist is hidden whether or not a playlist came back
            // in the extra.
            radio.hideRefreshProgress();
        }
        else if ( "com.mivorio.dev253178.app305041.Radio44613.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
        {
            // Nothing to do once the playlist is saved
        }
        else if ( "com.mivorio.dev253178.app305041.Radio44613.PlaylistManager.broadcast.ERROR".equals( action ) )
        {
            // An unknown status name returns silently. Only ERROR_EXPANDING has an effect: it
            // stops the spinner so a failed refresh does not leave it running.
            String statusString = intent.getStringExtra( "com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS" );
            if ( statusString != null )
            {
                PlaylistStatus status;
                try
                {
                    status = PlaylistStatus.valueOf( statusString );
                }
                catch ( IllegalArgumentException e )
                {
                    return;
                }

                switch ( status )
                {
                    case ERROR_EXPANDING:
                        radio.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
