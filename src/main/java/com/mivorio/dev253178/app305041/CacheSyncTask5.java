/*
 * Walks the activity's playlist in the background and brings each item's cache-service record in
 * line with connectivity and with what the playback service is doing, returning whether any record
 * was touched. Cached entries that no longer qualify are deleted, not just unflagged.
 * onPostExecute redraws the list only when something changed and the task was not cancelled.
 */
package com.mivorio.dev253178.app305041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask5 extends AsyncTask
{
  Radio44622 radio;

  @Override
  protected final Object doInBackground(Object[] params)
  {
    boolean changed;
    // Without a playlist or a cache service, nothing is touched and the result is false.
    if(radio.playlist != null && radio.audioCacheService != null)
    {
      boolean connected = ConnectivityUtil.isConnected(radio);
      boolean downloadAllowed = ConnectivityUtil.canDownload(radio);
      if(radio.audioService != null)
      {
        // currentItem is the service's current track only when the service plays this same
        // playlist; otherwise comparisons use AudioItem.empty().
        boolean ownPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
        AudioItem currentItem;
        if(ownPlaylist)
          currentItem = radio.audioService.getCurrentItem();
        else
          currentItem = AudioItem.empty();
        int count = radio.playlist.size();
        int i = 0;
        changed = false;
        // The loop stops early once the task is cancelled, so changed then covers only the items
        // already visited.
        while(i < count && !isCancelled()) 
        {
          AudioItem item = radio.playlist.getItem(i);
          if(item != null)
          {
            String key = item.getUri();
            boolean isCurrent = AudioItem.isSame(item, currentItem);
            if(radio.audioCacheService.isTracked(key))
            {
              CacheItem cacheItem = radio.audioCacheService.getItem(key);
              // An entry is deleted unless the device is connected and the activity's isCached
              // also holds; offline, for example, every cached tracked item goes.
              if(cacheItem.isCached() && !(connected && radio.isCached(key)))
              {
                radio.audioCacheService.deleteItem(key);
                changed = true;
              }
              // The state is read from the CacheItem fetched before any deletion, so a
              // just-deleted entry still gets its status check below.
              CacheState state = cacheItem.getState();
              // A queued item starts a download only when downloading is allowed and the item is
              // cacheable and not an asset; otherwise, a PLAYING or STREAMING entry that is not
              // the service's current item is reset to STOPPED.
              if(downloadAllowed && state == CacheState.QUEUED)
              {
                if(item.isCacheable() && !item.isAsset())
                  radio.audioCacheService.download(item.getUri(), false, false);
              } else
              if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!ownPlaylist || !isCurrent))
              {
                radio.audioCacheService.setStatus(key, CacheState.STOPPED);
                changed = true;
              }
            }
            // This block sits outside the isTracked check, so the current item gets STREAMING,
            // PLAYING or PAUSED even if it is untracked; a service that is neither playing nor
            // paused leaves its status alone.
            if(ownPlaylist && isCurrent)
            {
              if(radio.audioService.isPlaying())
              {
                if(radio.audioService.isStreaming())
                {
                  radio.audioCacheService.setStatus(key, CacheState.STREAMING);
                  changed = true;
                } else
                {
                  radio.audioCacheService.setStatus(key, CacheState.PLAYING);
                  changed = true;
                }
              } else
              if(radio.audioService.isPaused())
              {
                radio.audioCacheService.setStatus(key, CacheState.PAUSED);
                changed = true;
              }
            }
          }
          i++;
        }
      } else
      {
        // Without a playback service, only deletions happen and no status changes.
        int count = radio.playlist.size();
        int i = 0;
        changed = false;
        while(i < count && !isCancelled()) 
        {
          AudioItem item = radio.playlist.getItem(i);
          if(item != null)
          {
            String key = item.getUri();
            if(radio.audioCacheService.isTracked(key) && radio.audioCacheService.getItem(key).isCached()
                && !(connected && radio.isCached(key)))
            {
              radio.audioCacheService.deleteItem(key);
              changed = true;
            }
          }
          i++;
        }
      }
    } else
    {
      if(radio.playlist != null)
      {
        AudioCacheService cacheService = radio.audioCacheService;
      }
      changed = false;
    }
    return new Boolean(changed);
  }

  @Override
  protected final void onCancelled()
  {
  }

  @Override
  protected final void onPostExecute(Object result)
  {
    Boolean changed = (Boolean)result;
    // A cancelled task, or a pass that changed nothing, leaves the list alone; otherwise
    // notifyDataSetChanged redraws the rows.
    if(!isCancelled() && changed.booleanValue())
    {
      BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
      if(adapter != null)
        adapter.notifyDataSetChanged();
    }
  }
}
