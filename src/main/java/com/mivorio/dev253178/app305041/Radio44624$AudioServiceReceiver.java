/*
 * Turns playback broadcasts from the audio service into updates of the Radio44624 screen. State
 * changes drive the play and pause buttons, the blinking time display, the seek bar and the title.
 * Position changes move the seek bar and the time text, and now-playing text and error broadcasts
 * set the title. Every broadcast is ignored unless the service is playing the activity's own
 * playlist. The receiver reads activity fields such as audioService, seekBar and statusText, and
 * the activity registers it in onStart and unregisters it in onStop.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio44624$AudioServiceReceiver extends BroadcastReceiver {

    final Radio44624 activity;

    public Radio44624$AudioServiceReceiver(Radio44624 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // This activity is only interested in events related to the playlist being active in the UI.
        if (!activity.isOwnPlaylistPlaying()) {
            return;
        }

        if ("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.STATE");
            intent.getIntExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 0);
            // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
            // when the STATE extra is missing, so the sender must always supply a valid
            // PlaybackState name.
            PlaybackState state = PlaybackState.valueOf(stateName);
            switch (state) {
                // Preparing resets the seek bar and time text to the start and shows the pause
                // button, since this playlist's service is now working on a track.
                case Preparing:
                    if (activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    activity.updatePlayPauseButtons(true);
                    activity.stopBlinking();
                    if (activity.seekBar != null)
                        activity.seekBar.setProgress(0);
                    activity.setTimeCurrent("0:00");
                    break;
                case Playing:
                    Radio44624.isAlbumArtEnabled();
                    Radio44624.isSeekBarEnabled();
                    activity.updatePlaybackUi();
                    activity.updatePlayPauseButtons(true);
                    activity.stopBlinking();
                    break;
                // Paused shows the play button and starts the blinking time display.
                case Paused:
                    activity.updatePlayPauseButtons(false);
                    activity.startBlinking();
                    break;
                // Stopped resets the seek bar and clears the title unless it already shows the
                // no-track text, so a stopped player shows an empty title rather than the last
                // track name.
                case Stopped:
                    activity.resetSeekBar();
                    activity.updatePlayPauseButtons(false);
                    activity.stopBlinking();
                    if (activity.statusText != null &&
                            !activity.statusText.equals(activity.getString(R.string.no_track)))
                    {
                        activity.setTrackTitle("");
                    }
                    break;
                default:
                    break;
            }
            // The rows are redrawn after every state change so any row that depends on the
            // playback state shows the new one.
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if ("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED".equals(action)) {
            // The seek bar field is cleared in onStop; without it only the time text is updated.
            if (activity.seekBar != null) {
                int position = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
                activity.seekBar.setProgress(position);
                activity.setTimeCurrent(Radio44624.formatTime(position));
            } else {
                Radio44624.isSeekBarEnabled();
                int position = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
                activity.setTimeCurrent(Radio44624.formatTime(position));
            }
        } else if ("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            Radio44624.isNowPlayingTextEnabled();
            String nowPlayingText = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.NOW_PLAYING_TEXT");
            // Empty or missing text falls back to the no-track string. Otherwise, while the
            // service is stopped and the title shows something other than the no-track text, the
            // title is blanked instead of showing the new text.
            if (nowPlayingText == null || nowPlayingText.length() == 0) {
                nowPlayingText = activity.getString(R.string.no_track);
            } else if (activity.audioService != null &&
                    activity.audioService.getState() == PlaybackState.Stopped &&
                    activity.statusText != null &&
                    !activity.statusText.equals(activity.getString(R.string.no_track)))
            {
                nowPlayingText = "";
            }
            activity.setTrackTitle(nowPlayingText);
        } else if ("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED".equals(action)) {
        } else if ("com.mivorio.dev253178.app305041.broadcast.ERROR".equals(action)) {
            // The message replaces the title; a broadcast without a message leaves the title as it
            // was.
            String statusText = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE");
            if (statusText != null) {
                activity.setTrackTitle(statusText);
            }
        }
    }
}
