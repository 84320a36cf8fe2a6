/*
 * Binds the activity to the playback service and reconciles playlists on connect. It stores the
 * service, sets serviceBound, updates the playback display and shows the paused state when the
 * service is paused on this activity's playlist. It then adopts the service's playlist if it has
 * the same source, or hands the activity's playlist over when the service has none. Disconnect
 * clears the flag and the reference.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PrimaryPlaylistServiceConnection implements ServiceConnection {
   final Radio44638 radio;

   PrimaryPlaylistServiceConnection(Radio44638 owner) {
      this.radio = owner;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      this.radio.audioService = (AudioService)((ServiceBinder)binder).getService();
      this.radio.serviceBound = true;
      this.radio.updatePlaybackState();
      if(this.radio.audioService != null && this.radio.isServicePlayingPlaylist() && this.radio.audioService.getState() == PlaybackState.Paused) {
         this.radio.showPausedState();
      }

      if(this.radio.playlist != null && this.radio.audioService != null) {
         Playlist servicePlaylist = this.radio.audioService.getPlaylist();
         if(servicePlaylist != null && servicePlaylist.size() != 0) {
            // On a same-source match the activity and adapter switch to the service's playlist
            // object, so both refer to one instance; a non-empty playlist from another source is
            // left alone.
            if(this.radio.playlist.isSameSource(servicePlaylist)) {
               this.radio.playlist = servicePlaylist;
               this.radio.audioService.refresh();
               PlaylistAdapter adapter = (PlaylistAdapter)this.radio.getListAdapter();
               if(adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
               }
            }
         } else {
            // The service has no playlist yet, so hand it ours
            this.radio.audioService.setPlaylist(this.radio.playlist);
            this.radio.audioService.refresh();
         }
      }

   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
      // The flag is cleared and audioService no longer points at the disconnected service.
      this.radio.serviceBound = false;
      this.radio.audioService = null;
   }
}
