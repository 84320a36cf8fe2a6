/*
 * Runs in the background, walking the host screen's playlist and bringing each item's entry in the
 * audio cache service in line with the network and the audio service's playback. doInBackground
 * reads the host's playlist, cacheService and audioService fields, deletes stale cached entries,
 * starts queued downloads, updates playback statuses and returns a Boolean saying whether anything
 * changed. onPostExecute refreshes the list adapter only for a true result on a task that was not
 * cancelled, so the list redraws once per run. Cancelling stops the loop between items, and
 * changes already made stay.
 */
package com.mivorio.dev253178.app305041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/** Task that synchronizes cache states with the currently playing item and playback state */
final class CacheStateSyncTask44620 extends AsyncTask
{

    /* Radio calling methods */
    Radio44620 radio;


    /** Synchronizes cache states with currently playing item and playback state */
    @Override
    protected final Object doInBackground(Object aobj[])
    {
        boolean changed;
        if(radio.playlist != null && radio.cacheService != null)
        {
            // Both connectivity flags are read once, so every item in this run sees the same
            // network state.
            boolean connected = ConnectivityUtil.isConnected(radio);
            boolean mobileConnected = ConnectivityUtil.isMobileConnected(radio);
            if(radio.audioService != null)
            {
                // playlistPlaying is true only when the service holds this playlist. Otherwise the
                // current item is AudioItem.empty(), and items still marked playing or streaming
                // are stopped below.
                boolean playlistPlaying = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                AudioItem currentAudioItem = playlistPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
                int playlistCount = radio.playlist.size();
                changed = false;
                // The loop checks isCancelled before each item and stops early once the task is
                // cancelled.
                for(int i = 0; i < playlistCount && !isCancelled(); i++)
                {
                    AudioItem listItem = radio.playlist.getItem(i);
                    if(listItem != null)
                    {
                        String id = listItem.getUri();
                        boolean isPlaying = AudioItem.isSame(listItem, currentAudioItem);
                        if(radio.cacheService.isTracked(id))
                        {
                            CacheItem item = radio.cacheService.getItem(id);
                            // The cached flag is cleared when there is no connection, or when
                            // isCached returns false for this id.
                            if(item.isCached() && (!connected || !radio.isCached(id)))
                            {
                                radio.cacheService.deleteItem(id);
                                changed = true;
                            }
                            CacheState state = item.getState();
                            // On a connection that is not mobile, queued cacheable items that are
                            // not assets start downloading. This branch does not set changed.
                            if(connected && !mobileConnected && state == CacheState.QUEUED)
                            {
                                if(listItem.isCacheable() && !listItem.isAsset())
                                    radio.cacheService.download(listItem.getUri(), false, false);
                            } else
                            if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!playlistPlaying || !isPlaying))
                            {
                                // Example: item 0 still marked STREAMING while the service plays
                                // item 3 becomes STOPPED here, and item 3 gets its status below.
                                radio.cacheService.setStatus(id, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item gets a status even if it is not tracked. changed is
                        // raised on every run while it plays or is paused, whether or not the
                        // status differed, so the adapter refreshes each run in that case.
                        if(playlistPlaying && isPlaying)
                        {
                            if(radio.audioService.isPlaying())
                            {
                                if(radio.audioService.isStreaming())
                                {
                                    radio.cacheService.setStatus(id, CacheState.STREAMING);
                                    changed = true;
                                } else
                                {
                                    radio.cacheService.setStatus(id, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else
                            if(radio.audioService.isPaused())
                            {
                                // A current item that is neither playing nor paused keeps its
                                // previous status.
                                radio.cacheService.setStatus(id, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else
            {
                // With no audio service bound, only stale cached entries are deleted. No downloads
                // start and no statuses change.
                int playlistCount = radio.playlist.size();
                changed = false;
                for(int i = 0; i < playlistCount && !isCancelled(); i++)
                {
                    AudioItem listItem = radio.playlist.getItem(i);
                    if(listItem != null)
                    {
                        String id = listItem.getUri();
                        if(radio.cacheService.isTracked(id))
                        {
                            CacheItem item = radio.cacheService.getItem(id);
                            if(item.isCached() && (!connected || !radio.isCached(id)))
                            {
                                radio.cacheService.deleteItem(id);
                                changed = true;
                            }
                        }
                    }
                }
            }
        } else
        {
            changed = false;
        }
        // Boxed so that AsyncTask can pass it to onPostExecute as an Object.
        return new Boolean(changed);
    }


    /**
     * radio is left unset by this constructor and must be assigned before execute, since
     * doInBackground dereferences it straight away.
     */
    CacheStateSyncTask44620()
    {
    }


    /**
     * Empty, so cancelling skips the adapter refresh.
     */
    @Override
    protected final void onCancelled()
    {
    }


    @Override
    protected final void onPostExecute(Object obj)
    {
        Boolean result = (Boolean)obj;
        // The adapter is notified only when this run actually changed entries and was not
        // cancelled.
        if(!isCancelled() && result.booleanValue())
        {
            BaseAdapter playlistAdapter = (BaseAdapter)radio.getListAdapter();
            if(playlistAdapter != null)
                playlistAdapter.notifyDataSetChanged();
        }
    }
}
