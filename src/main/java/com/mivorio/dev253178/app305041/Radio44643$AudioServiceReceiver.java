/*
 * Turns playback broadcasts from the audio service into updates of the Radio44643 screen. State
 * changes drive the play and pause buttons, the seek bar, the elapsed time and the title. Position
 * changes move the seek bar and clock, and now-playing text and error broadcasts set the title
 * line. The activity creates one instance in onStart, passing itself to the constructor, and
 * unregisters it in onStop; the receiver reads and writes the activity's package-visible fields
 * directly. Broadcasts are dropped unless the service's playlist is the activity's own.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio44643$AudioServiceReceiver extends BroadcastReceiver {

    final Radio44643 activity;

    public Radio44643$AudioServiceReceiver(Radio44643 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // isPlayingThisPlaylist only compares playlists, so updates still arrive while the service
        // is paused or stopped, but a service busy with another playlist cannot change this
        // screen.
        if (activity.isPlayingThisPlaylist()) {

            if ("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.STATE");
                intent.getIntExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant; valueOf
                // throws for any other string, including a missing extra.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped: {
                        // The seek bar reference is cleared in onStop, so it is looked up again
                        // here before being reset to the start.
                        if (activity.seekBar == null) {
                            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setElapsedTime("0:00");

                        activity.updatePlayPauseButtons(false);
                        if (activity.progressPoller != null && activity.currentTimeView != null) {
                            activity.progressPoller.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A title other than the no-track message is blanked on stop; a title that
                        // already shows that message is left in place.
                        String statusText = activity.statusText;
                        if (statusText != null && !statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    }
                    // Pausing starts the progress poller, and Stopped, Preparing and Playing stop
                    // it again, making the elapsed-time view visible whenever they do.
                    case Paused: {
                        activity.updatePlayPauseButtons(false);
                        if (activity.progressPoller != null) activity.progressPoller.start();
                        break;
                    }
                    // While a track is preparing, the title comes straight from the service and
                    // the clock and seek bar return to zero, so the previous track's position is
                    // not shown.
                    case Preparing: {
                        if (activity.audioService != null) activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        activity.updatePlayPauseButtons(true);
                        if (activity.progressPoller != null && activity.currentTimeView != null) {
                            activity.progressPoller.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (activity.seekBar != null) activity.seekBar.setProgress(0);
                        activity.setElapsedTime("0:00");
                        break;
                    }
                    // updateNowPlaying refreshes the clock and, if the service is playing,
                    // schedules the position updater; the buttons are then forced to the playing
                    // state.
                    case Playing: {
                        activity.updateNowPlaying();
                        activity.updatePlayPauseButtons(true);
                        if (activity.progressPoller != null && activity.currentTimeView != null) {
                            activity.progressPoller.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Every state change, including ones that only reach the default branch, asks the
                // list adapter to redraw its rows.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when absent. The same value sets the seek bar
                // progress and, once formatted by TimeFormat, the elapsed-time text; when no seek
                // bar is cached, only the text is updated.
                if (activity.seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(pos);
                    activity.setElapsedTime(TimeFormat.format(pos));
                }
                else {
                    int pos = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
                    activity.setElapsedTime(TimeFormat.format(pos));
                }
            }
            else if ("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes the no-track message. Otherwise, if the service
                // reports Stopped and the title is not already that message, the title is blanked,
                // matching the Stopped state change. For example, a track name arriving after a
                // stop clears the title rather than showing the name.
                String statusText = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.NOW_PLAYING_TEXT");
                if (statusText == null || statusText.length() == 0) {
                    statusText = activity.getString(R.string.no_track);
                }
                else if (activity.audioService != null
                        && activity.audioService.getState() == PlaybackState.Stopped
                        && activity.statusText != null
                        && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                    statusText = "";
                }
                activity.setTrackTitle(statusText);
            }
            else if ("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev253178.app305041.broadcast.ERROR".equals(action)) {
                // A broadcast without an error message leaves the title unchanged.
                String statusMessage = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE");
                if (statusMessage != null) activity.setTrackTitle(statusMessage);
            }
        }
    }
}
