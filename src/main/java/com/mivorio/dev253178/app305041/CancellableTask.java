/*
 * Reconciles the cache entries of the screen's attached playlist with the network and the player
 * service, off the main thread. Each tracked item loses its downloaded flag when offline or when
 * its file is gone; on mobile data, queued items are sent to download. Stale PLAYING or STREAMING
 * states become STOPPED, and the item the service is on gets STREAMING, PLAYING or PAUSED.
 * doInBackground returns whether anything changed, and onPostExecute then refreshes the list. The
 * radio field must be set before execute.
 */
package com.mivorio.dev253178.app305041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CancellableTask extends AsyncTask<Object, Object, Object> {
    Radio44613 radio;

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed = false;
        // Without a playlist or a cache service there is nothing to reconcile, so the result is
        // false.
        if (this.radio.attachedPlaylist == null || this.radio.audioCacheService == null) {
            if (this.radio.attachedPlaylist != null) {
                AudioCacheService audioCacheService = this.radio.audioCacheService;
            }
            return Boolean.valueOf(changed);
        }
        // Only Wi-Fi or mobile data count as online here, so any other connected network type
        // clears downloaded flags just as having no network does.
        boolean online = ConnectivityUtil.isWifi(this.radio) || ConnectivityUtil.isMobileConnected(this.radio);
        boolean mobile = ConnectivityUtil.isMobileConnected(this.radio);
        if (this.radio.audioService != null) {
            // When the service plays another playlist, activeItem is AudioItem.empty(), and the
            // stale-state check below treats every item as not active.
            boolean playingCurrentContext = this.radio.attachedPlaylist.isSamePlaylist(this.radio.audioService.getPlaylist());
            AudioItem activeItem = playingCurrentContext ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
            int size = this.radio.attachedPlaylist.size();
            int i = 0;
            // Cancellation is checked before each item, so a cancelled pass stops part way and
            // keeps the changes already made.
            while (i < size && !isCancelled()) {
                AudioItem item = this.radio.attachedPlaylist.getItem(i);
                if (item != null) {
                    CacheItem cacheItem;
                    CacheState state;
                    String id = item.getUri();
                    boolean activeMatch = AudioItem.isSame(item, activeItem);
                    if (this.radio.audioCacheService.isTracked(id)) {
                        cacheItem = this.radio.audioCacheService.getItem(id);
                        // A cached entry loses its downloaded flag when not online, or when its
                        // cached file is missing.
                        if (cacheItem.isCached() && (!online || !this.radio.isCached(id))) {
                            this.radio.audioCacheService.setFlag(id, false);
                            changed = true;
                        }
                        // The state comes from the snapshot taken before setFlag, so clearing the
                        // flag does not alter it.
                        state = cacheItem.getState();
                        // On mobile, queued entries for cacheable, not yet downloaded items are
                        // handed to download; this branch never marks a change.
                        if (mobile && state == CacheState.QUEUED) {
                            if (item.isCacheable() && !this.radio.audioCacheService.isDownloaded(item.getUri())) {
                                this.radio.audioCacheService.download(item.getUri(), false, false);
                            }
                        } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!playingCurrentContext || !activeMatch)) {
                            this.radio.audioCacheService.setStatus(id, CacheState.STOPPED);
                            changed = true;
                        }
                    }
                    // This also runs for items that isTracked rejected, and it marks a change on
                    // every pass while the service plays or pauses the active item, so the list
                    // refreshes each time.
                    if (playingCurrentContext && activeMatch) {
                        if (this.radio.audioService.isPlaying()) {
                            if (this.radio.audioService.isStreaming()) {
                                this.radio.audioCacheService.setStatus(id, CacheState.STREAMING);
                                changed = true;
                            } else {
                                this.radio.audioCacheService.setStatus(id, CacheState.PLAYING);
                                changed = true;
                            }
                        } else if (this.radio.audioService.isPaused()) {
                            this.radio.audioCacheService.setStatus(id, CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
                i++;
            }
        } else {
            // With no player service, only the downloaded flags are updated.
            int size2 = this.radio.attachedPlaylist.size();
            int k = 0;
            while (k < size2 && !isCancelled()) {
                AudioItem item2 = this.radio.attachedPlaylist.getItem(k);
                if (item2 != null) {
                    String id2 = item2.getUri();
                    if (this.radio.audioCacheService.isTracked(id2)) {
                        if (this.radio.audioCacheService.getItem(id2).isCached() && (!online || !this.radio.isCached(id2))) {
                            this.radio.audioCacheService.setFlag(id2, false);
                            changed = true;
                        }
                    }
                }
                k++;
            }
        }
        return Boolean.valueOf(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object o) {
        Boolean changed = (Boolean) o;
        // changed is never null, because both return paths of doInBackground give Boolean.valueOf.
        if (!isCancelled() && changed.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) this.radio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
