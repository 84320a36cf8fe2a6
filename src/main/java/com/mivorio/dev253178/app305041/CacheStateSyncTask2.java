/*
 * Runs in the background and reconciles cache entries with the activity's playlist and the player
 * state. It returns whether anything changed, and onPostExecute then refreshes the list. When
 * bound to the audio service it also starts queued downloads on Wi-Fi and marks the current item
 * as streaming, playing, paused or stopped. When unbound it only removes stale cached entries. The
 * activity's playlist and both services are read across threads without locking.
 */
package com.mivorio.dev253178.app305041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Syncs cache states in background thread.
 *
 */
final class CacheStateSyncTask2 extends AsyncTask {
    /**
     * Must be assigned before execute, because doInBackground dereferences it without a null
     * check.
     */
    Radio44639 activity;

    @Override
    protected final Object doInBackground(Object[] objects) {
        // Without a playlist or cache service there is nothing to sync, so the task returns FALSE
        // and onPostExecute leaves the list alone.
        if (activity.playlist == null || activity.audioCacheService == null) {
            return Boolean.FALSE;
        }

        boolean isOnline = ConnectivityUtil.isConnected(activity);
        boolean cacheOnWifi = ConnectivityUtil.isWifi(activity);

        boolean changesMade = false;

        if (activity.audioService != null) {
            // connected to the player - sync cache states with the current item
            boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
            // When the service holds a different playlist, the current item is taken as
            // AudioItem.empty(). isCurrentItem is also only acted on together with isCurrent.
            AudioItem currentItem = isCurrent
                    ? activity.audioService.getCurrentItem()
                    : AudioItem.empty();
            int playlistSize = activity.playlist.size();
            // isCancelled is checked before each item, so a cancel stops the scan between items.
            // The size is read once, before the loop starts.
            for (int i = 0; i < playlistSize && !isCancelled() ; i++) {
                AudioItem item = activity.playlist.getItem(i);
                if (item != null) {
                    String id = item.getUri();
                    boolean isCurrentItem = AudioItem.isSame(item, currentItem);

                    if (activity.audioCacheService.isTracked(id)) {
                        CacheItem cache = activity.audioCacheService.getItem(id);
                        // A cached entry survives only if the device is online and
                        // activity.isCached finds it. Offline, or online without the file, the
                        // entry is deleted.
                        if (cache.isCached()) {
                            // delete a cached entry unless online and isCached finds its file
                            if (!isOnline || !activity.isCached(id)) {
                                activity.audioCacheService.deleteItem(id);
                                changesMade = true;
                            }
                        }
                        CacheState state = cache.getState();
                        // This is an else-if, so a QUEUED item found on Wi-Fi never reaches the
                        // stop branch. Off Wi-Fi, a queued item is left queued.
                        if (cacheOnWifi && state == CacheState.QUEUED) {
                            // start downloading a queued item if it should be cached
                            if (item.isCacheable() && !item.isAsset()) {
                                activity.audioCacheService.download(item.getUri(), false, false);
                            }
                        } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                            // for current item only - set to stopped if not playing
                            if (!isCurrent || !isCurrentItem) {
                                activity.audioCacheService.setStatus(id, CacheState.STOPPED);
                                changesMade = true;
                            }
                        }
                    }

                    // This runs after the stop check, so the current item's status is set last.
                    // Playing and streaming gives STREAMING, playing alone gives PLAYING, and
                    // paused gives PAUSED. Any other state leaves the status untouched.
                    if (isCurrent && isCurrentItem) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(id, CacheState.STREAMING);
                                changesMade = true;
                            } else {
                                activity.audioCacheService.setStatus(id, CacheState.PLAYING);
                                changesMade = true;
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(id, CacheState.PAUSED);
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
                    if (activity.audioCacheService.isTracked(id)) {
                        CacheItem cache = activity.audioCacheService.getItem(id);
                        if (cache.isCached()) {
                            // delete a cached entry unless online and isCached finds its file
                            if (!isOnline || !activity.isCached(id)) {
                                activity.audioCacheService.deleteItem(id);
                                changesMade = true;
                            }
                        }
                    }
                }
            }
        }

        // The result is never null, so the unboxing in onPostExecute cannot fail.
        return new Boolean(changesMade);
    }

    @Override
    protected final void onCancelled() {
        // Nothing happens here, so a cancelled run never refreshes the adapter.
        return;
    }

    @Override
    protected final void onPostExecute(Object o) {
        Boolean changesMade = (Boolean) o;
        // The adapter is notified only when the scan changed something and the task was not
        // cancelled, which avoids needless redraws.
        if (!isCancelled() && changesMade) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
