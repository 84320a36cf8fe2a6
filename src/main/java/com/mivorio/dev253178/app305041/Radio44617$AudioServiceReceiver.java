/*
 * Turns audio service broadcasts into updates of the owning activity's controls. State changes
 * switch the play/pause buttons, reset the seek bar and time text, and start or stop the blinking
 * time. Position broadcasts move the seek bar and the time, while now-playing text and error
 * broadcasts set the track title. The activity creates one receiver in onStart and unregisters it
 * in onStop. Every branch runs only while the service holds the same playlist as the activity.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Receives broadcasts from the audio service.
 */

public class Radio44617$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * The owning activity. The receiver reads and writes its package-private fields (audioService,
     * seekBar, progressPoller, timeCurrentView, statusText) directly, so those fields must stay
     * visible to this package.
     */
    final Radio44617 activity;

    public Radio44617$AudioServiceReceiver(final Radio44617 activity) {
        super();
        this.activity = activity;
    }

    /**
     * Matches the state extra to a PlaybackState constant by its exact name. A missing extra, or a
     * name that matches no constant, gives null instead of letting valueOf throw.
     */
    private static PlaybackState parseState(String name) {
        if (name == null) {
            return null;
        }
        try {
            return PlaybackState.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only handle broadcasts while the audio service is playing this activity's playlist.
        if (activity.isPlayingPlaylist()) {
            if ("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED".equals(action)) {
                // We're either playing, paused, stopped, or in some other state such as preparing.
                String stateString = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.STATE");
                intent.getIntExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 0);
                // When the state can't be parsed the method returns before the switch, so neither
                // the controls nor the list adapter are touched.
                PlaybackState newState = parseState(stateString);
                if (newState == null) {
                    return;
                }
                switch (newState) {
                    // Preparing: updatePlayPauseButtons(true) shows the pause button, because
                    // isPlayingPlaylist already held for this broadcast. The seek bar and the time
                    // are reset to the start.
                    case Preparing:
                        // Update the playlist title
                        if (activity.audioService != null) {
                            String currentTitle = activity.audioService.getNowPlayingText();
                            activity.setTrackTitle(currentTitle);
                        }

                        // Update the play/pause buttons
                        activity.updatePlayPauseButtons(true);

                        // Stopping the poller ends the paused-state blinking, and the time view is
                        // made visible. Neither step runs unless both fields exist.
                        if (activity.progressPoller != null && activity.timeCurrentView != null) {
                            activity.progressPoller.stop();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeText("0:00");
                        break;

                    case Stopped:
                        // Only the Stopped case looks the seek bar up again, because onStop sets
                        // the activity's seekBar field to null. The other cases simply skip a null
                        // bar.
                        if (activity.seekBar == null) {
                            activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeText("0:00");

                        activity.updatePlayPauseButtons(false);

                        if (activity.progressPoller != null && activity.timeCurrentView != null) {
                            activity.progressPoller.stop();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Clear the title unless it shows the default text.
                        if ((activity.statusText != null)
                                && (!activity.statusText.equals(activity.getString(R.string.no_track)))) {
                            activity.setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing: updateNowPlaying writes the position and schedules the position
                        // updater one second later. It sets the title only while the title view is
                        // not cached yet.
                        activity.updateNowPlaying();

                        // Hide the play button and show the pause button
                        activity.updatePlayPauseButtons(true);

                        if (activity.progressPoller != null && activity.timeCurrentView != null) {
                            activity.progressPoller.stop();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused is the only state that starts the poller. Preparing, Stopped and
                    // Playing all stop it.
                    case Paused:
                        // Show the play button and hide the pause button
                        activity.updatePlayPauseButtons(false);

                        if (activity.progressPoller != null) {
                            activity.progressPoller.start();
                        }
                        break;
                }

                // After any parsed state the list is redrawn, so its rows match the new playback
                // state. The cast requires the adapter to be a BaseAdapter.
                BaseAdapter baseAdapter = (BaseAdapter)activity.getListAdapter();
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra falls back to 0 when absent. It becomes the seek bar's
                // progress and is formatted by TimeFormat for the time text. Without a seek bar
                // only the text changes.
                if (activity.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    activity.setTimeText(TimeFormat.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
                    activity.setTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.NOW_PLAYING_TEXT");
                // A missing or empty title becomes the no_track string. A real title is blanked
                // only while the service reports Stopped and the screen shows something other than
                // no_track. For example, stopped with status "Song" gives "", while stopped with
                // status equal to no_track keeps the new text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = activity.getString(R.string.no_track);
                } else {
                    // While stopped, clear the title unless it shows the default text.
                    if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped) {
                        if ((activity.statusText != null)
                                && (!activity.statusText.equals(activity.getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                }

                activity.setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes.
            } else if ("com.mivorio.dev253178.app305041.broadcast.ERROR".equals(action)) {
                // Show the error
                String errorMessage = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
