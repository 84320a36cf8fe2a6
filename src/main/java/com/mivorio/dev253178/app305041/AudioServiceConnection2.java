package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection2 implements ServiceConnection
{
   AudioServiceConnection2(Radio44644 parent)
   {
      _this = parent;
   }

   @Override
   public final void onServiceConnected(ComponentName className, IBinder service)
   {
      // Assumes the service hands back a ServiceBinder; any other binder fails this cast.
      ServiceBinder binder = (ServiceBinder)service;
      _this.audioService = (AudioService)binder.getService();
      _this.serviceBound = true;
      Radio44644.getTag();
      _this.updateNowPlaying();
      // Shows the paused state only when this playlist is playing and the service is paused.
      if ( (_this.audioService != null) && _this.isPlayingPlaylist() && (_this.audioService.getState() == PlaybackState.Paused) )
      {
         _this.showPausedState();
      }
      if ( (_this.playlist != null) && (_this.audioService != null) )
      {
         Playlist current = _this.audioService.getPlaylist();
         // A service with no playlist, or an empty one, is given this one.
         if ( (current == null) || (current.size() == 0) )
         {
            _this.audioService.setPlaylist(_this.playlist);
            _this.audioService.refresh();
         }
         else
         {
            // With this station's playlist, the service's instance is adopted so the activity
            // and its adapter share one object. Another station's playlist is left alone.
            if (_this.playlist.isSameSource(current))
            {
               _this.playlist = current;
               _this.audioService.refresh();
               Radio44644.getTag();
               PlaylistAdapter listAdapter = (PlaylistAdapter)_this.getListAdapter();
               if (listAdapter != null)
               {
                  listAdapter.setPlaylist(current);
               }
            }
         }
         Radio44644.getTag();
      }
   }

   @Override
   public final void onServiceDisconnected(ComponentName className)
   {
      // Only the flag is cleared. The audioService reference stays set.
      _this.serviceBound = false;
   }

   final Radio44644 _this;
}
