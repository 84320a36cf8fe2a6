/*
 * Mirrors audio service broadcasts onto the Radio44611 activity's playback controls, but only
 * while the service is playing the activity's own playlist. STATE_CHANGED carries a PlaybackState
 * name that sets the play/pause buttons, the progress indicator, the seek bar and the time label,
 * and then redraws the track list. POSITION_CHANGED moves the seek bar and the time label.
 * NOW_PLAYING_TEXT_CHANGED and ERROR set the track title. The receiver reads and writes the
 * activity's package-visible fields directly, so it relies on Android's default delivery on the
 * main thread; the activity creates and registers it in onStart and unregisters it in onStop.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio44611$AudioServiceReceiver extends BroadcastReceiver {

    /**
     * Keeps the activity whose fields onReceive reads and writes; the activity passes itself in
     * when it registers this receiver.
     */
    public Radio44611$AudioServiceReceiver(final Radio44611 radio) {
        this.radio = radio ;
    }

    final Radio44611 radio;

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // Every action is dropped unless the bound service's playlist is the same as the
        // activity's. isPlayingPlaylist is false while audioService or playlist is null, so
        // broadcasts that arrive before binding or during playback of another playlist leave these
        // controls alone.
        if (radio.isPlayingPlaylist()) {
            if ("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold the exact name of a PlaybackState constant.
                    // valueOf throws NullPointerException when the extra is missing and
                    // IllegalArgumentException for an unknown name, which ends this onReceive.
                    switch (PlaybackState.valueOf(stateString)) {
                        // Preparing resets the display for a new track: the title comes from the
                        // service, the pause button is shown, the progress indicator is stopped
                        // with the time view visible, and the seek bar and time go back to zero.
                        case Preparing:
                            if (radio.audioService != null) {
                                radio.setTrackTitle(radio.audioService.getNowPlayingText());
                            }
                            radio.updatePlayPauseButtons(true);
                            if (radio.progressIndicator != null && radio.currentTimeView != null) {
                                radio.progressIndicator.stop();
                                radio.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (radio.seekBar != null) {
                                radio.seekBar.setProgress(0);
                            }
                            radio.setCurrentTime("0:00");
                            break;

                        // onStop sets seekBar to null, so it is looked up again here before it is
                        // reset to zero.
                        case Stopped:
                            if (radio.seekBar == null) {
                                radio.seekBar = (SeekBar)radio.findViewById(R.id.seekbar);
                            }
                            if (radio.seekBar != null) {
                                radio.seekBar.setProgress(0);
                            }
                            radio.setCurrentTime("0:00");
                            radio.updatePlayPauseButtons(false);
                            if (radio.progressIndicator != null && radio.currentTimeView != null) {
                                radio.progressIndicator.stop();
                                radio.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked only when it does not already show the no_track
                            // text, so that message survives a stop. setTrackTitle also clears
                            // statusText.
                            if (radio.statusText != null &&
                                    !radio.statusText.equals(radio.getString(R.string.no_track))) {
                                radio.setTrackTitle("");
                            }
                            break;

                        // Paused is the only state that starts the progress indicator. The seek
                        // bar and time keep their values, so the paused position stays on screen.
                        case Paused:
                            radio.updatePlayPauseButtons(false);
                            if (radio.progressIndicator != null) {
                                radio.progressIndicator.start();
                            }
                            break;

                        case Playing:
                            // updateNowPlaying sets the time from the service position and, while
                            // the service reports playing, posts positionUpdater to run one second
                            // later.
                            radio.updateNowPlaying();
                            radio.updatePlayPauseButtons(true);
                            if (radio.progressIndicator != null && radio.currentTimeView != null) {
                                radio.progressIndicator.stop();
                                radio.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        default:
                            break;
                    }
                    // Rows are redrawn after each state change. The cast relies on
                    // restoreListState having installed a PlaylistAdapter.
                    BaseAdapter trackList = (BaseAdapter) radio.getListAdapter();
                    if (trackList != null) {
                        trackList.notifyDataSetChanged();
                    }
            } else if ("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0. The time label is updated even when the layout has
                // no seek bar.
                if (radio.seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
                    radio.seekBar.setProgress(seekPosition);
                    radio.setCurrentTime(TimeFormat.format(seekPosition));
                } else {
                    int seekPosition =
                            intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
                    radio.setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlaying =
                        intent.getStringExtra("com.mivorio.dev253178.app305041.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no_track string. Otherwise, when the service
                // is stopped and the title shows real text, the title is blanked, the same way the
                // Stopped case blanks it.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = radio.getString(R.string.no_track);
                } else if (radio.audioService != null &&
                        radio.audioService.getState() == PlaybackState.Stopped &&
                        radio.statusText != null && !radio.statusText.equals(
                        radio.getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                radio.setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev253178.app305041.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE");
                // Without a message, the title is left as it was.
                if (message != null) {
                    radio.setTrackTitle(message);
                }
            }
        }
    }
}
