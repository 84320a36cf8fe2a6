/*
 * Background reconciliation between the activity's playlist, cacheService and the player. Stale
 * cached entries are deleted. When the audio service is bound, queued items start downloading on
 * Wi-Fi, and the current item's status follows the player (streaming, playing or paused), while
 * other items are stopped. The returned flag tells onPostExecute whether to redraw the list.
 */
package com.mivorio.dev253178.app305041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Syncs cache states in background thread.
 *
 */
final class CacheStateSyncTaskAlt extends AsyncTask {
    /**
     * Must be set before execute; doInBackground reads its fields without a null check.
     */
    Radio44640 activity;

    @Override
    protected final Object doInBackground(Object[] objects) {
        // With no playlist or cache service the task returns FALSE at once, and onPostExecute does
        // nothing.
        if (activity.playlist == null || activity.cacheService == null) {
            return Boolean.FALSE;
        }

        boolean isOnline = ConnectivityUtil.isConnected(activity);
        boolean cacheOnWifi = ConnectivityUtil.isWifi(activity);

        boolean changesMade = false;

        if (activity.audioService != null) {
            // connected to the player - sync cache states with the current item
            boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
            // isCurrent says whether the player holds this same playlist. Only then is the
            // service's current item compared against the list entries.
            AudioItem currentItem = isCurrent
                    ? activity.audioService.getCurrentItem()
                    : AudioItem.empty();
            int playlistSize = activity.playlist.size();
            // The cancel flag is polled before every item, so a cancelled task stops partway
            // through the playlist.
            for (int i = 0; i < playlistSize && !isCancelled() ; i++) {
                AudioItem item = activity.playlist.getItem(i);
                if (item != null) {
                    String id = item.getUri();
                    boolean isCurrentItem = AudioItem.isSame(item, currentItem);

                    if (activity.cacheService.isTracked(id)) {
                        CacheItem cache = activity.cacheService.getItem(id);
                        // Delete rule: offline means delete; online, activity.isCached(id) false
                        // means delete; online and true means keep.
                        if (cache.isCached()) {
                            // delete a cached entry unless online and isCached finds its file
                            if (!isOnline || !activity.isCached(id)) {
                                activity.cacheService.deleteItem(id);
                                changesMade = true;
                            }
                        }
                        CacheState state = cache.getState();
                        if (cacheOnWifi && state == CacheState.QUEUED) {
                            // start downloading a queued item if it should be cached
                            if (item.isCacheable() && !item.isAsset()) {
                                activity.cacheService.download(item.getUri(), false, false);
                            }
                        } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                            // for current item only - set to stopped if not playing
                            if (!isCurrent || !isCurrentItem) {
                                activity.cacheService.setStatus(id, CacheState.STOPPED);
                                changesMade = true;
                            }
                        }
                    }

                    // The current item is updated last, overriding the checks above. Playing and
                    // streaming gives STREAMING, playing otherwise gives PLAYING, paused gives
                    // PAUSED, and any other state leaves it as is.
                    if (isCurrent && isCurrentItem) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setStatus(id, CacheState.STREAMING);
                                changesMade = true;
                            } else {
                                activity.cacheService.setStatus(id, CacheState.PLAYING);
                                changesMade = true;
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setStatus(id, CacheState.PAUSED);
                            changesMade = true;
                        }
                    }
                }
            }
        } else {
            // not connected to the player - only clean up cached entries
            int playlistSize = activity.playlist.size();
            for (int i = 0; i < playlistSize && !isCancelled() ; i++) {
                AudioItem item = activity.playlist.getItem(i);
                if (item != null) {
                    String id = item.getUri();
                    if (activity.cacheService.isTracked(id)) {
                        CacheItem cache = activity.cacheService.getItem(id);
                        if (cache.isCached()) {
                            // delete a cached entry unless online and isCached finds its file
                            if (!isOnline || !activity.isCached(id)) {
                                activity.cacheService.deleteItem(id);
                                changesMade = true;
                            }
                        }
                    }
                }
            }
        }

        // Always a non-null Boolean, so onPostExecute can unbox it directly.
        return new Boolean(changesMade);
    }

    @Override
    protected final void onCancelled() {
        // Nothing happens here, so a cancelled task never notifies the adapter.
        return;
    }

    @Override
    protected final void onPostExecute(Object o) {
        Boolean changesMade = (Boolean) o;
        // The list is redrawn only if the scan changed a status or deleted an entry and the task
        // was not cancelled.
        if (!isCancelled() && changesMade) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
