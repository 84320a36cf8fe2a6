/*
 * Turns playback broadcasts from the audio service into updates of the activity's play/pause
 * buttons, seek bar, time label and track title. It first checks that the activity's playlist is
 * the one the service holds, so broadcasts about any other playlist leave the screen unchanged.
 * State changes switch the buttons and the progress animator, then redraw the list rows. Position,
 * now-playing text and error broadcasts each update only their own widget.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio44614$AudioServiceReceiver extends BroadcastReceiver
{
    final Radio44614 activity;

    public Radio44614$AudioServiceReceiver(Radio44614 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Checked before any action is matched: with no service, no playlist or a different
        // playlist in the service, every broadcast falls through with no effect.
        if (activity.isPlayingPlaylist())
        {
            if ("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED".equals(action))
            {
                final String state = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.STATE");
                intent.getIntExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name, so
                // senders must put an exact enum name there.
                PlaybackState playbackState = PlaybackState.valueOf(state);
                switch (playbackState)
                {
                    case Playing:
                        activity.updatePlaybackUi();
                        activity.updatePlayPauseButtons(true);
                        activity.stopProgressIndicator();
                        break;
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        // Paused is the only state that starts the progress animator; Playing,
                        // Stopped and Preparing each stop it through stopProgressIndicator.
                        if (activity.progressAnimator != null)
                            activity.progressAnimator.start();
                        break;
                    case Stopped:
                        // onStop clears the cached seek bar, so it is looked up again before being
                        // reset to zero.
                        if (activity.seekBar == null)
                            activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
                        if (activity.seekBar != null)
                            activity.seekBar.setProgress(0);
                        activity.setTimeText("0:00");
                        activity.updatePlayPauseButtons(false);
                        activity.stopProgressIndicator();
                        // Only a real title is blanked; if the title is the no-track placeholder,
                        // a Stopped event leaves it shown.
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                            activity.setTrackTitle("");
                        break;
                    case Preparing:
                        // While preparing, the service's now-playing text is shown and the pause
                        // button appears, and position is reset to 0:00 before audio starts.
                        if (activity.audioService != null)
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        activity.updatePlayPauseButtons(true);
                        activity.stopProgressIndicator();
                        if (activity.seekBar != null)
                            activity.seekBar.setProgress(0);
                        activity.setTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Every state broadcast ends by redrawing the list rows, including states the
                // switch does not handle.
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek bar may be null after onStop; the time label is updated from the same
                // SEEK_POSITION value in both branches.
                if (activity.seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setTimeText(TimeFormat.format(position));
                } else
                {
                    int position = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
                    activity.setTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no-track string. A non-empty text is
                // replaced by an empty one while the service is stopped, unless the current title
                // is already the placeholder.
                if (text == null || text.length() == 0)
                {
                    text = activity.getString(R.string.no_track);
                } else if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped)
                {
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                        text = "";
                }
                activity.setTrackTitle(text);
            } else if ("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED".equals(action))
            {
                // Can ignore this
            } else if ("com.mivorio.dev253178.app305041.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE");
                // Only a non-null error message replaces the title; otherwise the current title
                // stays.
                if (message != null)
                    activity.setTrackTitle(message);
            }
        }
    }
}
