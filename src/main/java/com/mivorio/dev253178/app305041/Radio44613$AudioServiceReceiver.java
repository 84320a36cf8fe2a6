/*
 * Turns playback broadcasts from the audio service into updates on the Radio44613 screen.
 * onReceive acts only while the service is playing the playlist this screen has attached, then
 * branches on the action. A state change drives the play/pause buttons, loading indicator, seek
 * bar, time label and title, and then redraws the list. A position change moves the seek bar and
 * time label. A now-playing text change sets the title, and an error shows its message as the
 * title. It reads and writes the activity's package-visible fields directly; the activity creates
 * and registers it in onStart and unregisters it in onStop.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Receives broadcasts from the audio service.
 */
public class Radio44613$AudioServiceReceiver extends BroadcastReceiver {
    final Radio44613 radio;

    public Radio44613$AudioServiceReceiver( Radio44613 activity )
    {
        radio = activity;
    }

    @Override
    public void onReceive( Context context, Intent intent )
    {
        String action = intent.getAction();
        // isPlayingAttached is false when no service is bound, no playlist is attached, or the
        // service holds another playlist, so every broadcast is dropped in those cases.
        if ( radio.isPlayingAttached() )
        {
            if ( "com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED".equals( action ) )
            {
                String playbackStateString = intent.getStringExtra( "com.mivorio.dev253178.app305041.extra.STATE" );
                int playerTypeInt = intent.getIntExtra( "com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 0 );

                // A missing or unknown state name leaves playbackState null, and the method
                // returns before touching the UI; catching IllegalArgumentException keeps a bad
                // extra from escaping onReceive.
                PlaybackState playbackState = null;
                if ( playbackStateString != null )
                {
                    try
                    {
                        playbackState = PlaybackState.valueOf( playbackStateString );
                    }
                    catch ( IllegalArgumentException e )
                    {
                        playbackState = null;
                    }
                }
                if ( playbackState == null )
                {
                    return;
                }

                switch ( playbackState )
                {
                    case Stopped:
                        radio.resetPosition();

                        radio.updatePlayPause( false );

                        radio.hideLoadingIndicator();

                        // The title is cleared only when it shows something other than the
                        // no_track text; a null statusText or one already reading no_track is left
                        // as it is.
                        if ( ( radio.statusText != null ) && !radio.statusText.equals( radio.getString( R.string.no_track ) ) )
                        {
                            radio.setTrackTitle( "" );
                        }
                        break;
                    case Playing:
                        radio.updateNowPlaying();

                        radio.updatePlayPause( true );

                        radio.hideLoadingIndicator();
                        break;
                    case Paused:
                        radio.updatePlayPause( false );

                        radio.pauseLoadingIndicator();
                        break;
                    // Preparing shows the pause button and rewinds the seek bar and time label to
                    // 0:00, so the new track starts from zero before any POSITION_CHANGED
                    // broadcast arrives.
                    case Preparing:
                        if ( radio.audioService != null )
                        {
                            radio.setTrackTitle( radio.audioService.getNowPlayingText() );
                        }
                        radio.updatePlayPause( true );

                        radio.hideLoadingIndicator();

                        if ( radio.seekBar != null )
                        {
                            radio.seekBar.setProgress( 0 );
                        }

                        radio.setCurrentTime( "0:00" );
                        break;
                    default:
                        break;
                }
                // Every parsed state, including one that falls to the default branch, ends by
                // redrawing the list so its rows are rebuilt against the new state.
                BaseAdapter adapter = ( BaseAdapter ) radio.getListAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ( "com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED".equals( action ) )
            {
                // If the the position changed during a seek, update the UI
                if ( radio.seekBar != null )
                {
                    // Both branches read SEEK_POSITION, defaulting to 0 when absent, and format it
                    // for the time label; the seek bar moves only when the activity already holds
                    // it, because this receiver does not look it up.
                    int position = intent.getIntExtra( "com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0 );
                    radio.seekBar.setProgress( position );
                    radio.setCurrentTime( TimeFormat.format( position ) );
                }
                else
                {
                    int position = intent.getIntExtra( "com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0 );
                    radio.setCurrentTime( TimeFormat.format( position ) );
                }
            }
            else if ( "com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                String nowPlayingText = intent.getStringExtra( "com.mivorio.dev253178.app305041.extra.NOW_PLAYING_TEXT" );
                // A null or empty text becomes the no_track string. Otherwise, while the service
                // is stopped, the incoming text is shown only if the title is unset or already
                // reads no_track; any other title is replaced by "" so a stopped player shows a
                // blank title.
                if ( ( nowPlayingText == null ) || ( nowPlayingText.length() == 0 ) )
                {
                    nowPlayingText = radio.getString( R.string.no_track );
                }
                else
                {
                    if ( ( radio.audioService != null ) && ( radio.audioService.getState() == PlaybackState.Stopped ) )
                    {
                        if ( ( radio.statusText == null ) || radio.statusText.equals( radio.getString( R.string.no_track ) ) )
                        {
                            // Already cleared, do nothing for now
                        }
                        else
                        {
                            nowPlayingText = "";
                        }
                    }
                }

                radio.setTrackTitle( nowPlayingText );
            }
            else if ( "com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED".equals( action ) )
            {
                // Track changes need no update here
            }
            else if ( "com.mivorio.dev253178.app305041.broadcast.ERROR".equals( action ) )
            {
                // Only a non-null message replaces the title; a broadcast without the extra leaves
                // the title unchanged.
                String message = intent.getStringExtra( "com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE" );
                if ( message != null )
                {
                    radio.setTrackTitle( message );
                }
            }
        }
    }
}
