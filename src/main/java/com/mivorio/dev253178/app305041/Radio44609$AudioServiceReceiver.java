/*
 * Turns playback-service broadcasts into updates on the player activity's controls, reaching the
 * activity through the reference passed to the constructor. Every action is ignored unless
 * isPlayingPlaylist reports that the service is playing this activity's playlist. State changes
 * set the play/pause buttons, the progress indicator, the seek bar and the time text. Position
 * broadcasts move the seek bar and time text, and now-playing and error broadcasts set the track
 * title. After any state change the list adapter is notified so the rows can redraw.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio44609$AudioServiceReceiver extends BroadcastReceiver {

    final Radio44609 activity;

    /**
     * The activity creates and registers this receiver in onStart and unregisters it in onStop, so
     * the reference is only used while the activity is started.
     */
    public Radio44609$AudioServiceReceiver(Radio44609 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context,
                          Intent intent) {
        String action = intent.getAction();
        // Broadcasts about another playlist are dropped so this screen only mirrors its own
        // tracks; isPlayingPlaylist is also false while the activity has no service reference.
        if (activity.isPlayingPlaylist()) {
            if ("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent
                        .getStringExtra("com.mivorio.dev253178.app305041.extra.STATE");

                intent.getIntExtra(
                        "com.mivorio.dev253178.app305041.extra.PLAYER_TYPE",
                        0);
                // valueOf throws IllegalArgumentException for a name outside PlaybackState and
                // NullPointerException when the STATE extra is missing, so senders must supply a
                // valid state name.
                PlaybackState audioState = PlaybackState
                        .valueOf(playbackState);
                switch (audioState) {
                    // Preparing shows the pause control at once, stops the progress indicator, and
                    // rewinds the seek bar and time to zero before any position broadcast arrives.
                    case Preparing:

                        // Update track info now
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }

                        activity.updatePlayPauseButtons(true);
                        activity.resetProgressIndicator();
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity
                                .setCurrentTimeText("0:00");
                        break;

                    // Stopped rewinds the position, shows play, stops the indicator and blanks the
                    // title, except when the title is already the no-track string, which stays in
                    // place.
                    case Stopped:
                        activity.resetPosition();
                        activity.updatePlayPauseButtons(false);
                        activity.resetProgressIndicator();
                        if ((activity.statusText == null)
                                || activity.statusText.equals(activity
                                .getString(R.string.no_track))) {
                            // Nothing to do
                        } else {
                            activity.setTrackTitle("");
                        }
                        break;

                    // refreshPlaybackUi resets title and time from the service and schedules the
                    // position updater; the explicit button and indicator updates follow it.
                    case Playing:
                        activity.refreshPlaybackUi();
                        activity.updatePlayPauseButtons(true);
                        activity.resetProgressIndicator();
                        break;

                    // Paused is the only state that starts the progress indicator; every other
                    // handled state stops it through resetProgressIndicator.
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        activity.startProgressIndicator();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the playing row reflects the new
                // state.
                BaseAdapter listAdapter = (BaseAdapter) activity
                        .getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // SEEK_POSITION defaults to 0 when absent, which shows 0:00; the seek bar moves
                // only when the activity has found one, while the time text is set either way.
                int position = 0;
                if (activity.seekBar != null) {
                    position = intent
                            .getIntExtra(
                                    "com.mivorio.dev253178.app305041.extra.SEEK_POSITION",
                                    0);
                    activity.seekBar.setProgress(position);
                    activity
                            .setCurrentTimeText(TimeFormat.format(position));
                } else {
                    position = intent
                            .getIntExtra(
                                    "com.mivorio.dev253178.app305041.extra.SEEK_POSITION",
                                    0);
                    activity
                            .setCurrentTimeText(TimeFormat.format(position));
                }

            } else if ("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlayingText = intent
                        .getStringExtra("com.mivorio.dev253178.app305041.extra.NOW_PLAYING_TEXT");
                // Null or empty text falls back to the no-track string. Non-empty text while the
                // service is Stopped becomes an empty title, unless the current title is already
                // the no-track string, so a stopped player does not show a stale track name.
                if ((nowPlayingText == null)
                        || (nowPlayingText.length() == 0)) {

                    // Clear the now playing text
                    nowPlayingText = activity.getString(R.string.no_track);

                } else {
                    if (activity.audioService != null) {
                        if (activity.audioService
                                .getState() == PlaybackState.Stopped) {
                            if ((activity.statusText == null)
                                    || activity.statusText
                                    .equals(activity
                                            .getString(R.string.no_track))) {
                                // Nothing to do
                            } else {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                activity.setTrackTitle(nowPlayingText);

            } else if ("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED"
                    .equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev253178.app305041.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message leaves the
                // title as it was.
                String message = intent
                        .getStringExtra("com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE");
                if (message != null) {
                    activity.setTrackTitle(message);
                }
            }
        }
    }
}
