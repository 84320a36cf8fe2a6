package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
 * Broadcast receiver to handle expansion/load/save completions of the background service
 */
public class Radio44622$PlaylistManagerReceiver extends BroadcastReceiver {
   // Get parent
   final Radio44622 radio;

   // Constructor
   public Radio44622$PlaylistManagerReceiver(Radio44622 r) {
      radio = r;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      // Get the action of the intent
      String action = intent.getAction();

      // Check file loaded first
      if ("com.mivorio.dev253178.app305041.Radio44622.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
         // Reload the list to update the track items
         // in case the service is playing any of them
         boolean resumePlaying = ((radio.audioService != null) &&
                                 ((radio.audioService.getPlaylist() == null) ||
                                  (radio.audioService.getPlaylist().isSamePlaylist(radio.playlist))));

         // Get the repeat and playlist modes for the new playlist
         RepeatMode nextRepeatMode = radio.savedRepeatMode();
         PlaylistMode nextPlaylistMode = radio.currentPlaylistMode();

         // Get a saved playlist from the intent
         Playlist newPlaylist = intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
         if (newPlaylist != null) {
            // Loaded - use the playlist instance from the intent
            radio.playlist = newPlaylist;

            // Set repeat and playlist mode
            radio.playlist.setRepeatMode(nextRepeatMode);
            radio.playlist.setPlaylistMode(nextPlaylistMode);

            // Set the list to the updated playlist
            radio.applyPlaylist(radio.playlist);

            // Update list
            radio.setupList(radio.getListView());

            // Persist changes
            radio.savePlaylist();

            // Resume playing?
            if (resumePlaying) {
               // Yes - set service to new playlist
               radio.audioService.setPlaylist(radio.playlist);
               radio.audioService.refresh();
            }

            // Update the now playing title
            radio.updateNowPlaying();

            // If paused while playing this playlist, show loading indicator
            if (radio.audioService != null) {
               if (radio.isPlaylistPlaying()) {
                  if (radio.audioService.getState() == PlaybackState.Paused) {
                     radio.showLoadingIndicator();
                  }
               }
            }
         }
      } else if ("com.mivorio.dev253178.app305041.Radio44622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
         // Expand the radio contents
         radio.expandPlaylist();
      } else if ("com.mivorio.dev253178.app305041.Radio44622.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
         // Reload the list to update the track items
         // in case the service is playing any of them
         boolean resumePlaying = ((radio.audioService != null) &&
                                 ((radio.audioService.getPlaylist() == null) ||
                                  (radio.audioService.getPlaylist().isSamePlaylist(radio.playlist))));

         // Get the repeat and playlist modes for the new playlist
         RepeatMode nextRepeatMode = radio.savedRepeatMode();
         PlaylistMode nextPlaylistMode = radio.currentPlaylistMode();

         // Get a saved playlist from the intent
         Playlist newPlaylist = intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
         if (newPlaylist != null) {
            // Expanded - use the playlist instance from the intent
            radio.playlist = newPlaylist;

            // Set repeat and playlist mode
            radio.playlist.setRepeatMode(nextRepeatMode);
            radio.playlist.setPlaylistMode(nextPlaylistMode);

            // Set the list to the updated playlist
            radio.applyPlaylist(radio.playlist);

            // Update list
            radio.setupList(radio.getListView());

            // Resume playing?
            if (resumePlaying) {
               // Yes - set service to new playlist
               radio.audioService.setPlaylist(radio.playlist);
               radio.audioService.refresh();
            }
         }

         // Hide refresh
         radio.hideRefreshProgress();
      } else if ("com.mivorio.dev253178.app305041.Radio44622.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         // Saved - nothing to do
      } else if ("com.mivorio.dev253178.app305041.Radio44622.PlaylistManager.broadcast.ERROR".equals(action)) {
         // Get the error status
         String actionText = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS");
         if (actionText != null) {
            // Determine interpretation
            PlaylistStatus status = PlaylistStatus.valueOf(actionText);
            switch (status) {
               case ERROR_EXPANDING:
                  radio.hideRefreshProgress();
                  break;

               default:
                  break;
            }
         }
      }
   }
}
