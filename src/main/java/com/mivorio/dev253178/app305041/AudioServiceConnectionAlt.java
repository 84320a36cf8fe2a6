package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnectionAlt implements ServiceConnection
{
   AudioServiceConnectionAlt(Radio44645 parent)
   {
      radio = parent;
   }

   @Override
   public final void onServiceConnected(ComponentName className, IBinder service)
   {
      // Assumes the service hands back a ServiceBinder; any other binder fails this cast.
      ServiceBinder binder = (ServiceBinder)service;
      radio.audioService = (AudioService)binder.getService();
      radio.serviceBound = true;
      Radio44645.getTag();
      radio.updatePlaybackUi();
      // Shows the paused state only when this playlist is playing and the service is paused.
      if ( (radio.audioService != null) && radio.isPlayingPlaylist() && (radio.audioService.getState() == PlaybackState.Paused) )
      {
         radio.showPausedState();
      }
      if ( (radio.playlist != null) && (radio.audioService != null) )
      {
         Playlist current = radio.audioService.getPlaylist();
         // A service with no playlist, or an empty one, is given this one.
         if ( (current == null) || (current.size() == 0) )
         {
            radio.audioService.setPlaylist(radio.playlist);
            radio.audioService.refresh();
         }
         else
         {
            // With this station's playlist, the service's instance is adopted so the activity
            // and its adapter share one object. Another station's playlist is left alone.
            if (radio.playlist.isSameSource(current))
            {
               radio.playlist = current;
               radio.audioService.refresh();
               Radio44645.getTag();
               PlaylistAdapter listAdapter = (PlaylistAdapter)radio.getListAdapter();
               if (listAdapter != null)
               {
                  listAdapter.setPlaylist(current);
               }
            }
         }
         Radio44645.getTag();
      }
   }

   @Override
   public final void onServiceDisconnected(ComponentName className)
   {
      // Only the flag is cleared. The audioService reference stays set.
      radio.serviceBound = false;
   }

   final Radio44645 radio;
}
