/*
 * Keeps the activity's playback controls in step with the audio service by reacting to its state,
 * position, now-playing text and error broadcasts. The activity registers it in onStart with a
 * filter for these five actions and unregisters it in onStop. Nothing happens unless the
 * activity's playlist is the one the service holds. Each branch writes straight into the
 * activity's package-private fields and views, such as seekBar, progressIndicator and statusText,
 * or goes through its helpers setTrackTitle, setTimeText and updatePlayPauseButtons.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio44619$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * The owning activity; the receiver reads and changes its fields directly, so it is only
     * registered between the activity's onStart and onStop.
     */
    final Radio44619 activity;

    public Radio44619$AudioServiceReceiver(Radio44619 activity) {
        this.activity = activity;
    }

    @Override
        public void onReceive(Context context, Intent intent) {

        final String action = intent.getAction();

        // isPlayingPlaylist also requires a bound service, so audioService is non-null in every
        // branch below; broadcasts about another playlist are dropped without touching the UI.
        if (activity.isPlayingPlaylist()) {
            // Update the controls when the playback state changes.
            if ("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 0);
                // The sender must put the name of a PlaybackState constant in the STATE extra;
                // Enum.valueOf throws for a missing or unknown name.
                final PlaybackState state = PlaybackState.valueOf(stateName);

                switch (state) {
                case Stopped:
                    // Only this branch looks the seek bar up again, since the activity's onStop
                    // sets it to null; the other branches use it only if it is already found.
                    if (activity.seekBar == null) {
                        activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
                    }
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setTimeText("0:00");
                    activity.updatePlayPauseButtons(false);

                    if (activity.progressIndicator != null && activity.currentTimeView != null) {
                        activity.progressIndicator.stop();
                        activity.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // The title is cleared only when it currently shows a real track title; a null
                    // status or the no_track text is left alone.
                    if (!(activity.statusText == null || activity.statusText.equals(
                                    activity.getString(R.string.no_track)))) {
                        activity.setTrackTitle("");
                    }
                    break;

                // While preparing, the title comes from the service and the buttons show pause as
                // if already playing, while the position resets to zero.
                case Preparing:
                    if (activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    activity.updatePlayPauseButtons(true);

                    if (activity.progressIndicator != null && activity.currentTimeView != null) {
                        activity.progressIndicator.stop();
                        activity.currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setTimeText("0:00");
                    break;

                case Paused:
                    // Paused is the only state here that starts the progress indicator; Stopped,
                    // Preparing and Playing stop it and make the time view visible.
                    activity.updatePlayPauseButtons(false);

                    if (activity.progressIndicator != null) {
                        activity.progressIndicator.start();
                    }
                    break;

                case Playing:
                    activity.updatePlaybackUi();
                    activity.updatePlayPauseButtons(true);

                    if (activity.progressIndicator != null && activity.currentTimeView != null) {
                        activity.progressIndicator.stop();
                        activity.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;

                default:
                    break;
                }

                // Make sure the list adapter is updated to reflect
                // the current state of playlist tracks.
                BaseAdapter listAdapter = (BaseAdapter)activity.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED".equals(action)) {
                // The same SEEK_POSITION value, default 0, sets both the bar progress and the
                // formatted time, so the sender's unit must suit both.
                if (activity.seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);

                    activity.seekBar.setProgress(progress);
                    activity.setTimeText(TimeFormat.format(progress));
                }
                // Without a seek bar, only update the position text.
                else {
                    int progress = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
                    activity.setTimeText(TimeFormat.format(progress));
                }
            }
            else if ("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.NOW_PLAYING_TEXT");

                // Null text to indicate playback stopped.
                if (text == null || text.length() == 0) {
                    text = activity.getString(R.string.no_track);
                }
                // If we're stopped and the title in the UI is something
                // other than 'No Track', clear it out.
                else if (activity.audioService != null &&
                        activity.audioService.getState() == PlaybackState.Stopped) {
                    // Example: statusText 'Song A', service Stopped, broadcast 'Song B' gives an
                    // empty title; with statusText equal to the no_track text, 'Song B' is shown.
                    if (!(activity.statusText == null || activity.statusText.equals(
                                    activity.getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                activity.setTrackTitle(text);
            }
            else if ("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update when the track changes.
            }
            else if ("com.mivorio.dev253178.app305041.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE");

                // A null message leaves the current title in place; otherwise the error replaces
                // it until the next title update.
                if (error != null) {
                    activity.setTrackTitle(error);
                }
            }
        }
    }
}
