/*
 * Background task that brings the cache service's per-item states in line with the network type
 * and the audio player. doInBackground walks the activity's playlist and evicts cached entries
 * that fail the Wi-Fi check, starts queued downloads on mobile data and stops stale PLAYING or
 * STREAMING marks. It also marks the current item as playing, streaming or paused. It returns a
 * Boolean, and onPostExecute calls notifyDataSetChanged on the list adapter only when that value
 * is true and the task was not cancelled.
 */
package com.mivorio.dev253178.app305041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStateTask extends AsyncTask
{

    // Brings the cache entries of the playlist in line with the player; true if anything changed
    @Override
    protected final Object doInBackground(Object aobj[])
    {
        boolean flag;
        // Without a playlist or a bound cache service, no entry is touched and the result is
        // false.
        if(radio.playlist != null && radio.cacheService != null)
        {
            boolean wifiConnected = ConnectivityUtil.isWifi(radio);
            boolean mobileConnected = ConnectivityUtil.isMobileConnected(radio);
            // With the audio service bound, the full reconciliation runs; without it, only
            // eviction runs, in the second loop.
            if(radio.audioService != null)
            {
                // When the player holds a different playlist, AudioItem.empty() stands in as the
                // current item, so no entry matches it and each tracked PLAYING or STREAMING entry
                // here gets STOPPED.
                boolean samePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                AudioItem currentItem = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                int count = radio.playlist.size();
                flag = false;
                // isCancelled() is checked on each pass, so cancel() stops the loop between items.
                for(int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem audioitem = radio.playlist.getItem(i);
                    if(audioitem != null)
                    {
                        String s = audioitem.getUri();
                        boolean isCurrent = AudioItem.isSame(audioitem, currentItem);
                        if(radio.cacheService.isTracked(s))
                        {
                            CacheItem cacheitem = radio.cacheService.getItem(s);
                            // A cached entry is evicted unless Wi-Fi is up and its file is on
                            // disk.
                            if(cacheitem.isCached() && !(wifiConnected && radio.isCached(s)))
                            {
                                radio.cacheService.deleteItem(s);
                                flag = true;
                            }
                            CacheState cachestate = cacheitem.getState();
                            // On mobile data, a queued entry starts downloading only if its item
                            // is cacheable and not yet downloaded.
                            if(mobileConnected && cachestate == CacheState.QUEUED)
                            {
                                // Starting a download does not set flag, so this case alone does
                                // not refresh the list.
                                if(audioitem.isCacheable() && !radio.cacheService.isDownloaded(audioitem.getUri()))
                                    radio.cacheService.download(audioitem.getUri(), false, false);
                            } else
                            if((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                            {
                                radio.cacheService.setStatus(s, CacheState.STOPPED);
                                flag = true;
                            }
                        }
                        // The current item is set to STREAMING, PLAYING or PAUSED and flag is set
                        // to true. For example, a player paused on this item marks it PAUSED and
                        // refreshes the list; a stopped player leaves its state unchanged.
                        if(samePlaylist && isCurrent)
                        {
                            if(radio.audioService.isPlaying())
                            {
                                if(radio.audioService.isStreaming())
                                {
                                    radio.cacheService.setStatus(s, CacheState.STREAMING);
                                    flag = true;
                                } else
                                {
                                    radio.cacheService.setStatus(s, CacheState.PLAYING);
                                    flag = true;
                                }
                            } else
                            if(radio.audioService.isPaused())
                            {
                                radio.cacheService.setStatus(s, CacheState.PAUSED);
                                flag = true;
                            }
                        }
                    }
                }
            } else
            {
                // Without the player only the eviction rule applies: states stay as they are and
                // no downloads start.
                int count = radio.playlist.size();
                flag = false;
                for(int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem audioitem = radio.playlist.getItem(i);
                    if(audioitem != null)
                    {
                        String s = audioitem.getUri();
                        if(radio.cacheService.isTracked(s) && radio.cacheService.getItem(s).isCached() && !(wifiConnected && radio.isCached(s)))
                        {
                            radio.cacheService.deleteItem(s);
                            flag = true;
                        }
                    }
                }
            }
        } else
        {
            if(radio.playlist != null)
            {
                AudioCacheService cacheservice = radio.cacheService;
            }
            flag = false;
        }
        return new Boolean(flag);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        boolean flag = ((Boolean)obj).booleanValue();
        // When the task is cancelled or nothing changed, the list is left as it is; otherwise the
        // adapter redraws its rows.
        if(!isCancelled() && flag)
        {
            obj = (BaseAdapter)radio.getListAdapter();
            if(obj != null)
                ((BaseAdapter) (obj)).notifyDataSetChanged();
        }
    }

    /**
     * The constructor does not set this field, so the creator must assign it before execute; both
     * doInBackground and onPostExecute dereference it.
     */
    Radio44621 radio;

    CacheStateTask()
    {
    }
}
