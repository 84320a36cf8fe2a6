/*
 * Turns audio-service broadcasts into updates of the Radio44630 screen: the track title, the
 * elapsed-time text, the seek bar, the play/pause buttons and the cache progress indicator. Every
 * branch runs only while isPlaylistPlaying() reports that the service holds this activity's own
 * playlist, so broadcasts about another playlist leave the screen as it is. The receiver reads and
 * writes the activity's package-visible fields directly. It relies on helpers such as
 * setTrackTitle, setCurrentTime and updatePlayButtons, which look their views up lazily. The
 * activity creates and registers it in onStart and unregisters it in onStop.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio44630$AudioServiceReceiver extends BroadcastReceiver {

    /**
     * Held for the receiver's whole life; each branch of onReceive reads or writes this activity's
     * fields rather than its own state.
     */
    final Radio44630 activity;

    public Radio44630$AudioServiceReceiver(Radio44630 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action =  intent.getAction();
        if (activity.isPlaylistPlaying()) {
            if ("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the "no track" string. Otherwise, if the service
                // is stopped and the title already shows something other than "no track", the
                // title is blanked instead of showing the new text. For example, "Song A" arriving
                // while the state is Stopped and statusText is "Song B" leaves an empty title.
                if (text == null || text.length() == 0)
                    text = activity.getString(R.string.no_track);
                else if (activity.audioService != null &&
                         activity.audioService.getState() == PlaybackState.Stopped &&
                         activity.statusText != null &&
                         !activity.statusText.equals(activity.getString(R.string.no_track)))
                    text = "";
                activity.setTrackTitle(text);
            } else if ("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.STATE");
                intent.getIntExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState and NullPointerException when the STATE extra is absent, so every
                // STATE_CHANGED sender has to include a valid state name.
                switch (PlaybackState.valueOf(state)) {
                    case Stopped:
                        // onStop nulls the seek bar reference, so it is looked up again here
                        // before being reset to zero.
                        if (activity.seekBar == null)
                            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                        if (activity.seekBar != null)
                            activity.seekBar.setProgress(0);
                        activity.setCurrentTime("0:00");
                        activity.updatePlayButtons(false);
                        // Paused starts the indicator; here it is stopped and the time view is
                        // made visible again, so the reset "0:00" can be seen.
                        if (activity.cacheListener != null && activity.currentTimeView != null) {
                            activity.cacheListener.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Uses the same rule as the now-playing branch: the title is blanked on
                        // stop unless it already shows "no track".
                        if (activity.statusText != null &&
                            !activity.statusText.equals(activity.getString(R.string.no_track)))
                            activity.setTrackTitle("");
                        break;
                    // The play button is shown and the indicator started; it keeps running until a
                    // Stopped, Playing or Preparing broadcast stops it.
                    case Paused:
                        activity.updatePlayButtons(false);
                        if (activity.cacheListener != null)
                            activity.cacheListener.start();
                        break;
                    case Playing:
                        // updatePlaybackUi also posts the one-second progress updater when the
                        // service reports it is playing.
                        activity.updatePlaybackUi();
                        activity.updatePlayButtons(true);
                        if (activity.cacheListener != null && activity.currentTimeView != null) {
                            activity.cacheListener.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Preparing:
                        // The service's now-playing text is shown straight away, and the seek bar
                        // and time are reset before any POSITION_CHANGED broadcast arrives.
                        if (activity.audioService != null)
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        activity.updatePlayButtons(true);
                        if (activity.cacheListener != null &&
                                activity.currentTimeView != null) {
                            activity.cacheListener.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (activity.seekBar != null)
                            activity.seekBar.setProgress(0);
                        activity.setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }

                // Notify the current playlist adapters
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches format the position with TimeFormat. Only the seek bar update
                // needs the bar, and it is not looked up here, so after onStop only the text moves
                // until a Stopped broadcast finds the bar again.
                if (activity.seekBar != null) {
                    int time = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(time);
                    String timeText = TimeFormat.format(time);
                    activity.setCurrentTime(timeText);
                } else {
                    int time = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormat.format(time);
                    activity.setCurrentTime(timeText);
                }
            } else if ("com.mivorio.dev253178.app305041.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the current title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    activity.setTrackTitle(errorMessage);
            }
        }
    }
}
