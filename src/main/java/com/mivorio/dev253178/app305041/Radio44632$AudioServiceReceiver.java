/*
 * Relays broadcasts from the audio service into the Radio44632 screen's controls. Every broadcast
 * is ignored unless the activity's playlist is the one the service currently holds. Then the
 * action picks a branch: STATE_CHANGED switches on a PlaybackState name to set the play/pause
 * buttons, loading indicator, seek bar and time text, and redraws the list. POSITION_CHANGED moves
 * the seek bar and time, and NOW_PLAYING_TEXT_CHANGED and ERROR set the title line. It writes
 * straight into activity fields that onStop also clears, which is why each view is null-checked
 * before use.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio44632$AudioServiceReceiver extends BroadcastReceiver {

   /**
    * Activity whose package-visible views and fields this receiver updates; set once by the
    * constructor.
    */
   final Radio44632 activity;

   public Radio44632$AudioServiceReceiver(Radio44632 activity) {
           this.activity = activity;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
           String action = intent.getAction();
           Radio44632 activity = this.activity;
           // Guards against another screen's playlist driving these controls when the service is
           // playing something else.
           if (!activity.isPlayingThisPlaylist()) {
                   return;
           }
           if ("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED".equals(action)) {
                   String stateName = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.STATE");
                   intent.getIntExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 0);
                   // Enum.valueOf throws NullPointerException if the STATE extra is missing and
                   // IllegalArgumentException if it names no PlaybackState constant.
                   PlaybackState state = PlaybackState.valueOf(stateName);
                   switch (state) {
                   case Playing:
                           activity.refreshPlaybackUi();
                           activity.updatePlayPauseButtons(true);
                           // The indicator is stopped and the time view made visible only when
                           // both views exist.
                           if (activity.loadingIndicator != null) {
                                   if (activity.currentTimeView != null) {
                                           activity.loadingIndicator.stop();
                                           activity.currentTimeView.setVisibility(View.VISIBLE);
                                   }
                           }
                           break;
                   case Paused:
                           activity.updatePlayPauseButtons(false);
                           if (activity.loadingIndicator != null) {
                                   // Paused restarts the indicator, the same steps as the
                                   // activity's showPausedState.
                                   activity.loadingIndicator.start();
                           }
                           break;
                   case Stopped:
                           // onStop clears seekBar, so it is looked up again before being reset to
                           // 0.
                           if (activity.seekBar == null) {
                                   activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                           }
                           if (activity.seekBar != null) {
                                   activity.seekBar.setProgress(0);
                           }
                           activity.setTimeText("0:00");
                           activity.updatePlayPauseButtons(false);
                           if (activity.loadingIndicator != null) {
                                   if (activity.currentTimeView != null) {
                                           activity.loadingIndicator.stop();
                                           activity.currentTimeView.setVisibility(View.VISIBLE);
                                   }
                           }
                           // Blanks the title unless it already shows the no-track placeholder,
                           // which is kept as is.
                           if (activity.statusText != null && !activity.statusText.equals(activity
                                           .getString(R.string.no_track))) {
                                   activity.setTrackTitle("");
                           }
                           break;
                   case Preparing:
                           if (activity.audioService != null) {
                                   // Preparing shows the service's now-playing text at once,
                                   // before any NOW_PLAYING_TEXT_CHANGED broadcast.
                                   activity.setTrackTitle(activity.audioService.getNowPlayingText());
                           }
                           activity.updatePlayPauseButtons(true);
                           if (activity.loadingIndicator != null) {
                                   if (activity.currentTimeView != null) {
                                           activity.loadingIndicator.stop();
                                           activity.currentTimeView.setVisibility(View.VISIBLE);
                                   }
                           }
                           if (activity.seekBar != null) {
                                   activity.seekBar.setProgress(0);
                           }
                           activity.setTimeText("0:00");
                           break;
                   default:
               break;
                   }
                   
                   /**
                    * State has changed, force list adapter to refresh.
                    */
                   BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                   // Rows draw from playback state, so the list is redrawn after every state
                   // branch, including the default one.
                   if (adapter != null) {
                           adapter.notifyDataSetChanged();
                   }
           }
           else if ("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED".equals(action)) {
                   if (activity.seekBar != null) {
                           // A missing SEEK_POSITION extra counts as position 0; the same value
                           // drives both the seek bar and the formatted time.
                           int seekPosition = 
                                           intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
                           activity.seekBar.setProgress(seekPosition);
                           activity.setTimeText(TimeFormat.format(seekPosition));
                   }
                   else {
                           // Without a seek bar only the time text is updated.
                           int seekPosition = 
                                           intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
                           activity.setTimeText(TimeFormat.format(seekPosition));
                   }
           }
           else if ("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                   String text = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.NOW_PLAYING_TEXT");
                   // A null or empty text is replaced by the no-track placeholder.
                   if (text == null || text.length() == 0) {
                           text = activity.getString(R.string.no_track);
                   }
                   else if (activity.audioService != null && 
                                   activity.audioService.getState() == PlaybackState.Stopped) {
                           // When the service is stopped and the title is not the placeholder, the
                           // title is blanked instead of showing the new text.
                           if (activity.statusText != null && !activity.statusText.equals(activity
                                           .getString(R.string.no_track))) {
                           text = "";
                           }
                   }
                   activity.setTrackTitle(text);
           }
           else if ("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED".equals(action)) {
           }
           else if ("com.mivorio.dev253178.app305041.broadcast.ERROR".equals(action)) {
                   String errorMessage = 
                                   intent.getStringExtra("com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE");
                   // A missing message leaves the current title unchanged.
                   if (errorMessage != null) {
                           activity.setTrackTitle(errorMessage);
                   }
           }
   }

}
