package com.mivorio.dev253178.app305041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass that lines up each playlist item's cache entry with what the audio service is
 * doing. Returns true when any entry changed.
 */
final class CacheSyncTask5 extends AsyncTask
{
  Radio44622 radio;

  @Override
  protected final Object doInBackground(Object[] params)
  {
    boolean changed;
    if(radio.playlist != null && radio.cacheService != null)
    {
      boolean connected = ConnectivityUtil.isConnected();
      boolean downloadAllowed = ConnectivityUtil.canDownload();
      if(radio.audioService != null)
      {
        boolean ownPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
        AudioItem currentItem;
        if(ownPlaylist)
          currentItem = radio.audioService.getCurrentItem();
        else
          currentItem = AudioItem.empty();
        int count = radio.playlist.size();
        int i = 0;
        changed = false;
        // Checked per item, so a cancel stops mid-pass and keeps changes already made.
        while(i < count && !isCancelled()) 
        {
          AudioItem item = radio.playlist.get(i);
          if(item != null)
          {
            String key = item.getKey();
            boolean isCurrent = item.isSameAs(currentItem);
            if(radio.cacheService.contains(key))
            {
              CacheItem cacheItem = radio.cacheService.get(key);
              // An active entry is cleared unless the device is connected and this item is the one
              // playing.
              if(cacheItem.isActive() && !(connected && Radio44622.isPlayingItem(radio, key)))
              {
                radio.cacheService.setActive(key, false);
                changed = true;
              }
              CacheState state = cacheItem.getState();
              // Queued items start downloading only when downloads are allowed and the source is
              // downloadable and not local.
              if(downloadAllowed && state == CacheState.QUEUED)
              {
                if(item.isDownloadable() && !item.getSource().isLocal())
                  radio.cacheService.download(item.getKey(), false, false);
              } else
              if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!ownPlaylist || !isCurrent))
              {
                // A stale PLAYING or STREAMING mark is reset unless this is the service's current
                // item in its own playlist.
                radio.cacheService.setState(key, CacheState.STOPPED);
                changed = true;
              }
            }
            // The current item's state comes from the service; if neither playing nor paused, it
            // is left as is.
            if(ownPlaylist && isCurrent)
            {
              if(radio.audioService.isPlaying())
              {
                if(radio.audioService.isStreaming())
                {
                  radio.cacheService.setState(key, CacheState.STREAMING);
                  changed = true;
                } else
                {
                  radio.cacheService.setState(key, CacheState.PLAYING);
                  changed = true;
                }
              } else
              if(radio.audioService.isPaused())
              {
                radio.cacheService.setState(key, CacheState.PAUSED);
                changed = true;
              }
            }
          }
          i++;
        }
      } else
      {
        // Without an audio service only the active flags are cleared.
        int count = radio.playlist.size();
        int i = 0;
        changed = false;
        while(i < count && !isCancelled()) 
        {
          AudioItem item = radio.playlist.get(i);
          if(item != null)
          {
            String key = item.getKey();
            if(radio.cacheService.contains(key) && radio.cacheService.get(key).isActive()
                && !(connected && Radio44622.isPlayingItem(radio, key)))
            {
              radio.cacheService.setActive(key, false);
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
        AudioCacheService cacheService = radio.cacheService;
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
    // The adapter is refreshed only when the pass finished and changed something.
    if(!isCancelled() && changed.booleanValue())
    {
      BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
      if(adapter != null)
        adapter.notifyDataSetChanged();
    }
  }
}
