/*
 * Copies audio service broadcasts onto the radio activity's controls by working directly on its
 * package-private fields and helper methods. A broadcast is dropped unless the service is playing
 * the activity's own playlist, so events from another playlist never touch this screen. A state
 * change sets the buttons, seek bar, time text and title according to the state, then tells the
 * list adapter to redraw so the row markers follow the player. A position, now-playing text or
 * error broadcast each updates one part of the screen.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class AudioServiceReceiver extends BroadcastReceiver
{
    /**
     * The activity whose views and fields this receiver updates; the constructor sets it once.
     */
    final Radio44457 radio;

    public AudioServiceReceiver(Radio44457 radio)
    {
        this.radio = radio;
    }

    /**
     * Turns the STATE extra into a PlaybackState and returns null for a missing extra or a name
     * that matches no constant, so a malformed broadcast ends onReceive instead of throwing from
     * valueOf. Example: "Playing" maps to Playing, but "playing" gives null because valueOf is
     * case-sensitive.
     */
    private static PlaybackState parseState(String stateName)
    {
        if (stateName == null)
        {
            return null;
        }
        try
        {
            return PlaybackState.valueOf(stateName);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // This check runs before the action is read, so no branch runs while the service is
        // unbound or holds another playlist.
        if (radio.isPlayingPlaylist())
        {
            if ("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.STATE");
                intent.getIntExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 0);
                PlaybackState state = parseState(stateName);
                if (state == null)
                {
                    return;
                }
                switch (state)
                {
                    // Preparing shows the new track's title and the pause button, and resets the
                    // seek bar and time to zero so the previous track's position does not stay on
                    // screen while the new one loads.
                    case Preparing:
                    {
                        if (radio.audioService != null)
                        {
                            radio.setTrackTitle(radio.audioService.getNowPlayingText());
                        }
                        radio.updatePlayPauseButtons(true);
                        if (radio.loadingIndicator != null && radio.timeCurrent != null)
                        {
                            // This makes sure no empty time shows up.
                            radio.loadingIndicator.stop();
                            radio.timeCurrent.setVisibility(View.VISIBLE);
                        }
                        if (radio.seekBar != null)
                        {
                            radio.seekBar.setProgress(0);
                        }
                        radio.setTimeText("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        // The activity clears seekBar in onStop, so it is looked up again here
                        // before being reset.
                        if (radio.seekBar == null)
                        {
                            radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
                        }
                        if (radio.seekBar != null)
                        {
                            radio.seekBar.setProgress(0);
                        }
                        radio.setTimeText("0:00");
                        radio.updatePlayPauseButtons(false);
                        if (radio.loadingIndicator != null && radio.timeCurrent != null)
                        {
                            // This makes sure no empty time shows up.
                            radio.loadingIndicator.stop();
                            radio.timeCurrent.setVisibility(View.VISIBLE);
                        }

                        // After a stop the title is blanked, unless it is null or already holds
                        // the no-track text, in which case that text stays visible.
                        if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track)))
                        {
                            radio.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        // updateNowPlaying reads the live position and, while playing, schedules
                        // the next position refresh one second later.
                        radio.updateNowPlaying();
                        radio.updatePlayPauseButtons(true);
                        if (radio.loadingIndicator != null && radio.timeCurrent != null)
                        {
                            // This makes sure no empty time shows up.
                            radio.loadingIndicator.stop();
                            radio.timeCurrent.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused:
                    {
                        // Paused shows the play button and starts the loading indicator; a later
                        // Preparing, Stopped or Playing broadcast stops it again and shows the
                        // time text.
                        radio.updatePlayPauseButtons(false);
                        if (radio.loadingIndicator != null)
                        {
                            radio.loadingIndicator.start();
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                // This runs after every parsed state, including the default case, so list rows
                // redraw against the new state; an unparsable state has already returned above and
                // skips it.
                BaseAdapter listAdapter = (BaseAdapter) radio.getListAdapter();
                if (listAdapter != null)
                {
                    listAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra defaults to 0 and is formatted by TimeFormat for the time
                // text; when there is no seek bar, only the text changes.
                if (radio.seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
                    radio.seekBar.setProgress(position);
                    radio.setTimeText(TimeFormat.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
                    radio.setTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // A missing or empty text becomes the no-track string. When the service reports
                // Stopped, any other text is blanked unless the current title is null or already
                // the no-track string, which matches the Stopped branch above.
                String text = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                {
                    text = radio.getString(R.string.no_track);
                }
                else if (radio.audioService != null && radio.audioService.getState() == PlaybackState.Stopped)
                {
                    if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                radio.setTrackTitle(text);
            }
            else if ("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev253178.app305041.broadcast.ERROR".equals(action))
            {
                // A null message leaves the current title alone; any other message replaces it.
                String msg = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE");
                if (msg != null)
                {
                    radio.setTrackTitle(msg);
                }
            }
        }
    }
}
