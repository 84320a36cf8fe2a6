package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/*
 * Broadcast receiver to handle audio service broadcasts
 */
public class Radio44622$AudioServiceReceiver extends BroadcastReceiver {
   // Get parent
   final Radio44622 radio;

   // Constructor
   public Radio44622$AudioServiceReceiver(Radio44622 r) {
      radio = r;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      // Get the action of the intent
      String action = intent.getAction();

      // Only respond when the audio service is playing back from
      // THIS playlist
      if (!radio.isPlaylistPlaying()) {
         // Audio service is playing back from an external list
         // here - skip this broadcast
         return;
      }

      // Yes = check playback state changes
      if ("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED".equals(action)) {
         // Playback state change - update playback buttons and seek bar
         String stateText = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.STATE");
         int playerType = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 0);
         PlaybackState ps = PlaybackState.valueOf(stateText);
         switch (ps) {
            case Paused:
               // Show correct playback buttons
               radio.updatePlayPauseButtons(false);

               // Show loading indicator
               radio.showLoadingIndicator();
               break;

            case Preparing:
               // Set proper station name
               if (radio.audioService != null) {
                  radio.setTrackTitle(radio.audioService.getNowPlayingText());
               }

               // Show correct playback buttons
               radio.updatePlayPauseButtons(true);

               // Hide loading indicator
               radio.hideLoadingIndicator();

               // Reset the time text and seekbar
               if (radio.seekBar != null) {
                  radio.seekBar.setProgress(0);
               }
               radio.setCurrentTime("0:00");
               break;

            case Playing:
               // Get now playing info from the service
               radio.updateNowPlaying();

               // Show correct playback buttons
               radio.updatePlayPauseButtons(true);

               // Hide loading indicator
               radio.hideLoadingIndicator();
               break;

            case Stopped:
               // Reset the time text and seekbar
               radio.resetPlaybackProgress();

               // Show correct playback buttons
               radio.updatePlayPauseButtons(false);

               // Hide loading indicator
               radio.hideLoadingIndicator();

               // Clear the title unless it shows no track
               if (radio.statusText != null) {
                  if (!radio.statusText.equals(radio.getString(R.string.no_track))) {
                     radio.setTrackTitle("");
                  }
               }
               break;
         }

         // Notify list to update status
         BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      } else if ("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED".equals(action)) {
         // Position changed
         if (radio.seekBar != null) {
            int currentPosition = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
            radio.seekBar.setProgress(currentPosition);
            radio.setCurrentTime(TimeFormat.format(currentPosition));
         } else {
            // No seek bar - just update time
            int currentPosition = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
            radio.setCurrentTime(TimeFormat.format(currentPosition));
         }
      } else if ("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
         // Get text to show
         String nowPlaying = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.NOW_PLAYING_TEXT");
         if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
            nowPlaying = radio.getString(R.string.no_track);
         } else {
            // Ensure we have the service
            if (radio.audioService != null) {
               // Yes - get playback state
               PlaybackState ps = radio.audioService.getState();
               if (ps == PlaybackState.Stopped) {
                  // Stopped - is a status message shown?
                  if (radio.statusText != null) {
                     if (!radio.statusText.equals(radio.getString(R.string.no_track))) {
                        // Nothing to display in title
                        nowPlaying = "";
                     }
                  }
               }
            }
         }

         // Display status
         radio.setTrackTitle(nowPlaying);
      } else if ("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED".equals(action)) {
         // Track changed - nothing to do
      } else if ("com.mivorio.dev253178.app305041.broadcast.ERROR".equals(action)) {
         // Error - show it
         String errorMsg = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE");
         if (errorMsg != null) {
            radio.setTrackTitle(errorMsg);
         }
      }
   }
}
