/*
 * Walks the playlist on a background thread and brings each tracked item's cache entry in line
 * with the network and the playback service. Cached entries are deleted when the network is off or
 * no cached file is found. Queued items are downloaded when auto-caching is allowed. Stale PLAYING
 * or STREAMING marks become STOPPED, and this playlist's playing item gets its live state.
 * doInBackground returns whether anything changed. onPostExecute then refreshes the list adapter
 * on the UI thread.
 */
package com.mivorio.dev253178.app305041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Brings the cache states of the playlist's items in line with the playback service.
final class SeedLoadTask extends AsyncTask
{
   @Override
   protected final Object doInBackground(Object[] objects)
   {
      boolean doNotify = false;
      // Without a playlist or a cache service, nothing is checked and the result is false.
      if ( (_this.playlist !=null) && (_this.audioCacheService != null) )
      {
         boolean networkEnabled = ConnectivityUtil.isConnected(_this);
         boolean autoCacheEnabled = ConnectivityUtil.canDownload(_this);
         if (_this.audioService != null)
         {
            // When another playlist is playing, playingItem is AudioItem.empty() and
            // playingThisPlaylist is false, so the playback-state marks below are skipped for
            // every item.
            boolean playingThisPlaylist = _this.playlist.isSamePlaylist(_this.audioService.getPlaylist());
            AudioItem playingItem = playingThisPlaylist ? _this.audioService.getCurrentItem() : AudioItem.empty();
            int count = _this.playlist.size();
            // The loop stops as soon as the task is cancelled, leaving the remaining items
            // unchecked.
            for (int index = 0; (index < count) && (isCancelled() == false); index++)
            {
               AudioItem item = _this.playlist.getItem(index);
               if (item != null)
               {
                  String key = item.getUri();
                  boolean itemIsPlaying = AudioItem.isSame(item, playingItem);
                  if (_this.audioCacheService.isTracked(key))
                  {
                     CacheItem cacheItem = _this.audioCacheService.getItem(key);
                     // A cached entry is dropped when the network is off or no cached file exists
                     // for this key.
                     if (cacheItem.isCached())
                     {
                        if ( (networkEnabled == false) || (_this.isCached(key) == false) )
                        {
                           _this.audioCacheService.deleteItem(key);
                           doNotify = true;
                        }
                     }
                     // A queued entry is only downloaded, never stopped. Only PLAYING or STREAMING
                     // entries are set to STOPPED, and only when this item is not the one playing
                     // from this playlist.
                     CacheState cacheState = cacheItem.getState();
                     if (autoCacheEnabled && (cacheState == CacheState.QUEUED) )
                     {
                        if (item.isCacheable() && (item.isAsset() == false))
                        {
                           _this.audioCacheService.download(item.getUri(), false, false);
                        }
                     }
                     else if ( (cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING) )
                     {
                        if ( (playingThisPlaylist == false) || (itemIsPlaying == false) )
                        {
                           _this.audioCacheService.setStatus(key, CacheState.STOPPED);
                           doNotify = true;
                        }
                     }
                  }
                  // Runs for tracked and untracked items alike, so setStatus can be called for a
                  // key that isTracked did not report.
                  if (playingThisPlaylist && itemIsPlaying)
                  {
                     // A playing item becomes STREAMING or PLAYING, as isStreaming says; a paused
                     // one becomes PAUSED; any other item keeps its state.
                     if (_this.audioService.isPlaying())
                     {
                        if (_this.audioService.isStreaming())
                        {
                           _this.audioCacheService.setStatus(key, CacheState.STREAMING);
                           doNotify = true;
                        }
                        else
                        {
                           _this.audioCacheService.setStatus(key, CacheState.PLAYING);
                           doNotify = true;
                        }
                     }
                     else if (_this.audioService.isPaused())
                     {
                        _this.audioCacheService.setStatus(key, CacheState.PAUSED);
                        doNotify = true;
                     }
                  }
               }
            }
         }
         else
         {
            // With no playback service, only the cached entries are checked. Playback states are
            // not touched.
            int count = _this.playlist.size();
            for (int index = 0; (index < count) && (isCancelled() == false); index++)
            {
               AudioItem item = _this.playlist.getItem(index);
               if (item != null)
               {
                  String key = item.getUri();
                  if (_this.audioCacheService.isTracked(key))
                  {
                     CacheItem cacheItem = _this.audioCacheService.getItem(key);
                     if (cacheItem.isCached())
                     {
                        if ( (networkEnabled == false) || (_this.isCached(key) == false) )
                        {
                           _this.audioCacheService.deleteItem(key);
                           doNotify = true;
                        }
                     }
                  }
               }
            }
         }
      }
      // The flag is boxed because AsyncTask is used here without type parameters.
      return new Boolean(doNotify);
   }

   @Override
   protected final void onCancelled()
   {
   }

   @Override
   protected final void onPostExecute(Object obj)
   {
      boolean doNotify = (Boolean)obj;
      // A cancelled task never refreshes the list, even when it changed entries.
      if (isCancelled() == false)
      {
         if (doNotify)
         {
            // The adapter is cast to BaseAdapter to reach notifyDataSetChanged; a null adapter is
            // skipped.
            android.widget.ListAdapter adapter = _this.getListAdapter();
            if (adapter != null)
            {
               ((BaseAdapter)adapter).notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Must be set before execute, since doInBackground reads it without a null check.
    */
   Radio44645 _this;
}
