/*
 * Receives the audio service's broadcasts for the radio activity and mirrors them into its
 * controls. State changes switch the play and pause buttons, seek bar, timer and blinking
 * indicator. Position updates move the seek bar and time text, and text or error broadcasts set
 * the track title. Each broadcast is ignored unless the bound service holds the activity's
 * attached playlist, so updates about another playlist leave this screen alone. The activity
 * registers this receiver in onStart and unregisters it in onStop.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio44627$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Set once in the constructor; the handler works on this activity instance rather than on the
     * context passed to onReceive.
     */
    final Radio44627 activity;
    
    public Radio44627$AudioServiceReceiver(Radio44627 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // isPlayingThisPlaylist is false while the service is unbound or holds a different logical
        // playlist, and then every action below is dropped.
        if (activity.isPlayingThisPlaylist()) {
            String text;
            
            if ("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.STATE");
                intent.getIntExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant;
                // Enum.valueOf throws for an unknown name and for a missing (null) extra.
                PlaybackState state = PlaybackState.valueOf(stateName);
                
                switch (state) {
                case Playing:
                    activity.updatePlaybackUi();
                    activity.updatePlayPauseButtons(true);
                    activity.showIndicatorAndTime();
                    break;
                    
                case Paused:
                    activity.updatePlayPauseButtons(false);
                    activity.startProgressIndicator();
                    break;

                case Stopped:
                    activity.resetSeekBar();
                    activity.updatePlayPauseButtons(false);
                    activity.showIndicatorAndTime();
                    // A stop blanks the title unless it is unset or already shows the no-track
                    // text, so that placeholder survives the stop.
                    text = activity.statusText;
                    if (text != null && !text.equals(activity.getString(R.string.no_track))) {
                        activity.setTrackTitle("");
                    }
                    break;
                    
                // Preparing takes the title straight from the service when it is bound, and resets
                // the seek bar and timer to zero for the new track.
                case Preparing:
                    AudioService service = activity.audioService;
                    if (service != null) {
                        activity.setTrackTitle(service.getNowPlayingText());
                    }
                    activity.updatePlayPauseButtons(true);
                    activity.showIndicatorAndTime();
                    
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTime("0:00");
                    break;

                default:
                    break;
                }
                
                // Runs after every state, including those the switch ignores, so the list rows
                // redraw against the new state.
                BaseAdapter adapter = ((BaseAdapter)activity.getListAdapter());
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            
            else if ("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar only the time text moves; the SEEK_POSITION extra defaults to
                // 0 when missing.
                if (activity.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime(TimeFormat.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
                    activity.setCurrentTime(TimeFormat.format(position));    
                }
            }
            
            else if ("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string. A non-empty text is
                // replaced by a blank title when the service reports Stopped and the title is not
                // the placeholder, matching the Stopped branch above.
                if (text == null || text.length() == 0) {
                    text = activity.getString(R.string.no_track);
                }
                else if (activity.audioService != null && 
                        activity.audioService.getState() == PlaybackState.Stopped &&
                        activity.statusText != null &&
                        !activity.statusText.equals(activity.getString(R.string.no_track))) {
                    text = "";
                }
                activity.setTrackTitle(text);
            }

            else if ("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes.
            }

            else if ("com.mivorio.dev253178.app305041.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE");
                // A missing ERROR_MESSAGE leaves the current title as it is.
                if (error != null) {
                    activity.setTrackTitle(error);
                }
            }
        }
    }
}
