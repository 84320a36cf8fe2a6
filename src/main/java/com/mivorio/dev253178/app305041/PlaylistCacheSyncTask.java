/*
 * Reconciles the cache service's records with the activity's playlist on a worker thread, then
 * refreshes the list if anything changed. doInBackground reads the activity's playlist,
 * cacheService and audioService fields and walks the playlist in order. It deletes cached entries
 * the activity no longer keeps, calls download for queued items and rewrites playback statuses to
 * match the bound audio service. The Boolean it returns reaches onPostExecute, which calls
 * notifyDataSetChanged on the list adapter. With no audio service bound, only the deletion pass
 * runs.
 */
package com.mivorio.dev253178.app305041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class PlaylistCacheSyncTask extends AsyncTask<Object, Integer, Boolean>
{
    /**
     * Activity that supplies the playlist, cache service, audio service and list adapter; it is
     * dereferenced with no null check, so it must be assigned before execute.
     */
    Radio44628 activity;

    @Override
    protected void onCancelled()
    {
    }

    /**
     * changed becomes true on any deleteItem or setStatus call, but download calls leave it alone,
     * so a pass that only re-queues downloads does not redraw the list.
     */
    @Override
    protected Boolean doInBackground(Object... params)
    {
        boolean changed = false;
        // Check if playlist and cache are in a good state
        if(activity.playlist == null || activity.cacheService == null)
        {
            // Without a playlist or cache service there is nothing to reconcile, so the result is
            // false and the adapter is not touched.
            return new Boolean(changed);
        }

        // Get download states
        final boolean downloadWifi, downloadEnabled;
        // Both flags hold the result of the same canDownload call: downloadWifi decides whether
        // cached files are kept, downloadEnabled whether queued items are passed to download.
        downloadWifi = ConnectivityUtil.canDownload(activity);
        downloadEnabled = ConnectivityUtil.canDownload(activity);

        int numItems;
        // Check if the audio service is bound
        if(activity.audioService != null)
        {
            // Check if current streaming playlist
            final boolean current;
            final AudioItem currentItem;
            // If the service holds another playlist, currentItem is AudioItem.empty(), and because
            // the status block below also requires current, no item here is marked PLAYING,
            // STREAMING or PAUSED.
            current = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
            if(current)
            {
                currentItem = activity.audioService.getCurrentItem();
            }
            else
            {
                currentItem = AudioItem.empty();
            }

            // Do loop to get playlist items
            numItems = activity.playlist.size();
            for(int i=0; i<numItems; i++)
            {
                // Cancellation is checked once per item, so a cancel ends the pass between items
                // and returns what was changed so far; earlier deletes and status writes stay.
                if(isCancelled())
                {
                    return new Boolean(changed);
                }
                final AudioItem atItem = activity.playlist.getItem(i);
                if(atItem != null)
                {
                    final String itemKey = atItem.getUri();
                    final boolean isCurrent = AudioItem.isSame(atItem, currentItem) ? true : false;
                    if(activity.cacheService.isTracked(itemKey))
                    {
                        // Check if still wanted download
                        final CacheItem cacheItem = activity.cacheService.getItem(itemKey);
                        if(cacheItem.isCached())
                        {
                            // Keep it only while downloads are allowed and the item is active
                            if(!(downloadWifi && activity.isTrackCached(itemKey)))
                            {
                                // For example, when canDownload returns false, every tracked and
                                // cached item in the playlist is deleted, because keeping one
                                // needs downloadWifi.
                                activity.cacheService.deleteItem(itemKey);
                                changed = true;
                            }
                        }
                        // Update queued or playing state
                        final CacheState itemCacheState = cacheItem.getState();
                        // The state comes from the cacheItem reference fetched before the delete
                        // above.
                        if(downloadEnabled && itemCacheState == CacheState.QUEUED)
                        {
                            // Remove from queue, if it's cacheable.
                            if(atItem.isCacheable())
                            {
                                if(!atItem.isAsset())
                                {
                                    // Only cacheable, non-asset items are handed to download by
                                    // URI; the others stay QUEUED.
                                    activity.cacheService.download(atItem.getUri(), false, false);
                                }
                            }
                        }
                        else if(itemCacheState == CacheState.PLAYING || itemCacheState == CacheState.STREAMING)
                        {
                            // Set stopped state
                            if(!current || ! isCurrent)
                            {
                                // A stale PLAYING or STREAMING record becomes STOPPED; e.g. when
                                // the service moves from item 3 to item 4, item 3 is stopped here
                                // and item 4 is marked in the block below.
                                activity.cacheService.setStatus(itemKey, CacheState.STOPPED);
                                changed = true;
                            }
                        }

                    }
                    // Runs whether or not isTracked() was true for this key.
                    if(current && isCurrent)
                    {
                        // Playing takes priority over paused, and streaming selects STREAMING over
                        // PLAYING; a service that is neither playing nor paused leaves the record
                        // as it is. Each write sets changed even if the status already had that
                        // value.
                        if(activity.audioService.isPlaying())
                        {
                            if(activity.audioService.isStreaming())
                            {
                                activity.cacheService.setStatus(itemKey, CacheState.STREAMING);
                                changed = true;
                            }
                            else
                            {
                                activity.cacheService.setStatus(itemKey, CacheState.PLAYING);
                                changed = true;
                            }
                        }
                        else if(activity.audioService .isPaused())
                        {
                            activity.cacheService.setStatus(itemKey, CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
        }
        else
        {
            // No audio service, only drop unwanted downloads
            numItems = activity.playlist.size();
            // Same delete test as the bound branch; with no service there is no current item, so
            // no status writes or download calls happen.
            for(int i=0; i<numItems; i++)
            {
                if(isCancelled())
                {
                    return new Boolean(changed);
                }
                final AudioItem atItem = activity.playlist.getItem(i);
                if(atItem != null)
                {
                    final String itemKey = atItem.getUri();
                    if(activity.cacheService.isTracked(itemKey))
                    {
                        // Check if still wanted download
                        final CacheItem cacheItem = activity.cacheService.getItem(itemKey);
                        if(cacheItem.isCached())
                        {
                            // Keep it only while downloads are allowed and the item is active
                            if(!(downloadWifi && activity.isTrackCached(itemKey)))
                            {
                                activity.cacheService.deleteItem(itemKey);
                                changed = true;
                            }
                        }
                    }
                }
            }
        }
        return new Boolean(changed);
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        // Runs on the UI thread; the adapter is refreshed only for a true result on a task that
        // was not cancelled, and a missing adapter is skipped.
        if(!isCancelled())
        {
            if(result.booleanValue())
            {
                // The list adapter must be a BaseAdapter or this cast throws ClassCastException.
                final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
