package com.mivorio.dev253178.app305041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass that reconciles the owner's playlist with the audio cache. It returns a Boolean
 * that tells onPostExecute whether the list needs redrawing.
 */
final class CacheCleanupTask extends AsyncTask {
    /**
     * Must be set before execute(), because doInBackground dereferences it without a null check.
     */
    Radio44456 owner;
    
    public CacheCleanupTask() {
    }

    protected final Object doInBackground(Object[] params) {
        boolean result;
        // Without a playlist or a bound cache service there is nothing to reconcile, so the result
        // is false.
        if (owner.playlist != null && owner.audioCacheService != null) {
            boolean cachingEnabled = ConnectivityUtil.isCachingEnabled();
            boolean networkAvailable = ConnectivityUtil.isNetworkAvailable();
            boolean changed = false;
            int i;
            if (owner.audioService != null) {
            	boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
            	// When the service holds another playlist, AudioItem.empty() stands in so no item
            	// here counts as current.
            	AudioItem currentItem = (isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());
                i = owner.playlist.size();
                boolean itemsChanged = false;
                int j = 0;
                for (; j < i; j++) {
                    // Cancellation is checked once per item. Changes already made stay and are
                    // still reported.
                    if (isCancelled()) break;
                    AudioItem item = owner.playlist.get(j);
                    if (!(item == null)) {
                        String cacheKey = item.getUrl();
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (owner.audioCacheService.contains(cacheKey)) {
                            CacheItem cacheItem = owner.audioCacheService.get(cacheKey);
                            // A cached file is dropped when caching is off or when access$3100
                            // returns false for its key.
                            if (cacheItem.isCached() && ((!cachingEnabled) || !Radio44456.access$3100(owner, cacheKey))) {
                                owner.audioCacheService.remove(cacheKey, false);
                                itemsChanged = true;
                            }
                            // The state is read from the entry fetched before any removal above.
                            CacheState cacheState = cacheItem.getState();

                            if (networkAvailable && cacheState == CacheState.QUEUED) {
	                            if (item.isCacheable() && !item.getSource().isLocal()) {
	                                // Queued entries start downloading only with a network and
	                                // only for cacheable, non-local items. Starting a download
	                                // does not mark the list as changed.
	                                owner.audioCacheService.download(item.getUrl(), false, false);
	                            }
                            } else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                // An entry still marked playing or streaming that is not the
                                // service's current item is reset to STOPPED.
                                if (!isCurrentPlaylist || !isCurrent) {
                                    owner.audioCacheService.setState(cacheKey, CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }
                        }
                        // The current item's state is written from the service even when the cache
                        // had no entry for its key.
                        if (isCurrentPlaylist && isCurrent) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setState(cacheKey, CacheState.STREAMING);
                                    itemsChanged = true;
                                } else {
                                    owner.audioCacheService.setState(cacheKey, CacheState.PLAYING);
                                    itemsChanged = true;
                                }
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setState(cacheKey, CacheState.PAUSED);
                                itemsChanged = true;
                            }
                        }
                    }
                }
                changed = itemsChanged;
            } else {
                // Without a playback service only the removal rule applies and no states are
                // changed.
                i = owner.playlist.size();
                int k = 0;
                changed = false;
                for (; k < i; k++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = owner.playlist.get(k);
                    if (!(item == null)) {
                        String cacheKey = item.getUrl();
                        if (owner.audioCacheService.contains(cacheKey)) {
                            CacheItem cacheItem = owner.audioCacheService.get(cacheKey);
                            if (cacheItem.isCached()) {
                                if ((!cachingEnabled) || !Radio44456.access$3100(owner, cacheKey)) {
                                    owner.audioCacheService.remove(cacheKey, false);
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

        return new Boolean(result);
    }

    protected final void onCancelled() {
    }

    protected final void onPostExecute(Object result) {
        boolean changed = ((Boolean) result).booleanValue();
        // A cancelled task leaves the list as drawn, even if entries were changed before
        // cancellation.
        if (!isCancelled()) {
            if (changed) {
                BaseAdapter adapter = (BaseAdapter) owner.getListAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
