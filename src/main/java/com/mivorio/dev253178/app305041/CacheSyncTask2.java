/*
 * Reconciles the cache records of Radio44457's playlist with the current settings and playback,
 * working on a background thread, and refreshes the owner's list when anything changed.
 * doInBackground walks the playlist once and deletes cached files that should no longer be kept.
 * When an audio service is bound, it also restarts queued downloads and rewrites the PLAYING,
 * STREAMING and PAUSED markers. The Boolean result goes to onPostExecute on the UI thread, which
 * calls notifyDataSetChanged on the owner's adapter. The owner must be assigned before execute,
 * because both callbacks dereference it.
 */
package com.mivorio.dev253178.app305041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask2 extends AsyncTask {
    /**
     * This is the activity whose playlist, services and adapter the task uses. The creator sets
     * it; the empty constructor does not.
     */
    Radio44457 owner;

    public CacheSyncTask2() {
    }

    protected final Object doInBackground(Object[] params) {
        boolean result;
        // With no playlist or no cache service, the result is false and onPostExecute does
        // nothing.
        if (owner.playlist != null && owner.cacheService != null) {
            // Both settings are read once, so a change made mid-run applies only on the next run.
            boolean cachingEnabled = ConnectivityUtil.isCachingEnabled(owner);
            boolean networkAvailable = ConnectivityUtil.isConnected(owner);
            boolean changed = false;
            int i;
            // A bound audio service enables the full sync of downloads and playback markers;
            // without one, only the deletion pass in the else branch runs.
            if (owner.audioService != null) {
            	boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
            	// If the service plays another playlist, isCurrentPlaylist is false, and that
            	// alone blocks every playback status write below.
            	AudioItem currentItem = (isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());
                // The size is fixed at the start, so later additions to the playlist are skipped
                // this run.
                i = owner.playlist.size();
                boolean itemsChanged = false;
                int j = 0;
                for (; j < i; j++) {
                    // A cancel stops the loop before the next item; changes already made remain,
                    // and the partial flag is returned.
                    if (isCancelled()) break;
                    AudioItem item = owner.playlist.getItem(j);
                    if (!(item == null)) {
                        String cacheKey = item.getUri();
                        boolean isCurrent = AudioItem.isSame(item, currentItem);
                        if (owner.cacheService.isTracked(cacheKey)) {
                            CacheItem cacheItem = owner.cacheService.getItem(cacheKey);
                            if (cacheItem.isCached()) {
                                // A cached file is dropped when caching is off or when isCached
                                // returns false for its key.
                                if ((!cachingEnabled) || !owner.isCached(cacheKey)) {
                                    owner.cacheService.deleteItem(cacheKey);
                                    itemsChanged = true;
                                }
                            }
                            // The state is read from the CacheItem obtained before any delete
                            // above.
                            CacheState cacheState = cacheItem.getState();
                            // Queued items are downloaded again only with a connection, and only
                            // if they are cacheable and not assets. A started download is not
                            // reported as a change.
                            if (networkAvailable && cacheState == CacheState.QUEUED) {
	                            if (item.isCacheable() && !item.isAsset()) {
	                                owner.cacheService.download(item.getUri(), false, false);
	                            }
                            } else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                // Any item other than the service's current one loses a stale
                                // PLAYING or STREAMING marker and is set to STOPPED.
                                if (!isCurrentPlaylist || !isCurrent) {
                                    owner.cacheService.setStatus(cacheKey, CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }
                        }
                        // This applies to the current item whether or not the cache tracks it.
                        // Example: an item marked STREAMING while the service is paused skips the
                        // stop branch and ends as PAUSED.
                        if (isCurrentPlaylist && isCurrent) {
                            // While the service is playing, the status is written and a change is
                            // flagged on every run, even if the marker already matched.
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setStatus(cacheKey, CacheState.STREAMING);
                                    itemsChanged = true;
                                } else {
                                    owner.cacheService.setStatus(cacheKey, CacheState.PLAYING);
                                    itemsChanged = true;
                                }
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.setStatus(cacheKey, CacheState.PAUSED);
                                itemsChanged = true;
                            }
                        }
                    }
                }
                changed = itemsChanged;
            } else {
                // This is the deletion-only pass: the same drop rule, with no downloads and no
                // playback markers.
                i = owner.playlist.size();
                int k = 0;
                changed = false;
                for (; k < i; k++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = owner.playlist.getItem(k);
                    if (!(item == null)) {
                        String cacheKey = item.getUri();
                        if (owner.cacheService.isTracked(cacheKey)) {
                            CacheItem cacheItem = owner.cacheService.getItem(cacheKey);
                            if (cacheItem.isCached()) {
                                if ((!cachingEnabled) || !owner.isCached(cacheKey)) {
                                    owner.cacheService.deleteItem(cacheKey);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            result = changed;
        } else {
            result = false;
        }

        // The result is boxed for onPostExecute, which unboxes it.
        return new Boolean(result);
    }

    protected final void onCancelled() {
    }

    protected final void onPostExecute(Object result) {
        boolean changeFlag = ((Boolean) result).booleanValue();
        // Cancelled tasks skip the refresh, even when records changed in the background.
        if (!isCancelled()) {
            if (changeFlag) {
                BaseAdapter adapter = (BaseAdapter) owner.getListAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
