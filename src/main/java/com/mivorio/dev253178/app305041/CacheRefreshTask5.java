/*
 * Reconciles the cache entries of the radio's attached playlist with network state and with the
 * audio service's playback, off the UI thread. doInBackground walks every item in the playlist.
 * For each one it may delete a cached entry that is offline or not downloaded, start downloads of
 * queued items on Wi-Fi, and write a PLAYING, STREAMING, PAUSED or STOPPED status. The flag b
 * records whether any entry was deleted or had its status set, and it reaches onPostExecute as a
 * Boolean. onPostExecute then redraws the list adapter on the UI thread. All shared state is read
 * through the radio field.
 */
package com.mivorio.dev253178.app305041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask5 extends AsyncTask
{
    /**
     * Must be assigned before execute, because doInBackground dereferences it at once.
     */
    Radio44627          radio;
    
    @Override
    protected final Object doInBackground(final Object... array) {
        // Set true only by deleteItem or setStatus calls. Starting a download leaves it false, so
        // queued downloads alone cause no list redraw.
        boolean b = false;
        // Without both a playlist and a cache service, nothing is touched and false is returned.
        if (this.radio.attachedPlaylist != null && this.radio.audioCacheService != null) {
            final boolean connected = ConnectivityUtil.isConnected(this.radio);
            final boolean wifi = ConnectivityUtil.isWifi(this.radio);
            // With an audio service bound, the loop also syncs playback statuses. Without one, the
            // else branch applies only the delete rule.
            if (this.radio.audioService != null) {
                final boolean same = this.radio.attachedPlaylist.isSamePlaylist(this.radio.audioService.getPlaylist());
                AudioItem currentItem;
                // When the service holds another playlist, currentItem becomes AudioItem.empty().
                // The later status block is also gated on same, so no item gets a playback status
                // then.
                if (same) {
                    currentItem = this.radio.audioService.getCurrentItem();
                }
                else {
                    currentItem = AudioItem.empty();
                }
                // The size is read once, and isCancelled is checked on each pass so that a cancel
                // stops the walk part way through the list.
                for (int size = this.radio.attachedPlaylist.size(), i = 0; i < size && !this.isCancelled(); ++i) {
                    final AudioItem item = this.radio.attachedPlaylist.getItem(i);
                    if (item != null) {
                        final String key = item.getUri();
                        final boolean matches = AudioItem.isSame(item, currentItem);
                        // Only tracked keys go through the delete, download and stop rules. An
                        // untracked current item can still have its status written below.
                        if (this.radio.audioCacheService.isTracked(key)) {
                            final CacheItem item2 = this.radio.audioCacheService.getItem(key);
                            // Active entries are deactivated when offline or when isDownloaded is
                            // false for the key.
                            if (item2.isCached() && (!connected || !this.radio.isDownloaded(key))) {
                                this.radio.audioCacheService.deleteItem(key);
                                b = true;
                            }
                            // The state comes from item2, which was fetched before any deletion
                            // above.
                            final CacheState state = item2.getState();
                            // Example: on Wi-Fi, a QUEUED item that is cacheable and not an asset
                            // starts a download with both flags false. A QUEUED item on Wi-Fi
                            // never reaches the stop branch.
                            if (wifi && state == CacheState.QUEUED) {
                                if (item.isCacheable()) {
                                    if (!item.isAsset()) {
                                        this.radio.audioCacheService.download(item.getUri(), false, false);
                                    }
                                }
                            }
                            else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!same || !matches)) {
                                this.radio.audioCacheService.setStatus(key, CacheState.STOPPED);
                                b = true;
                            }
                        }
                        // The current item mirrors the service. Streaming while playing gives
                        // STREAMING, plain playing gives PLAYING, and paused gives PAUSED. Any
                        // other state leaves the status unchanged.
                        if (same && matches) {
                            if (this.radio.audioService.isPlaying()) {
                                if (this.radio.audioService.isStreaming()) {
                                    this.radio.audioCacheService.setStatus(key, CacheState.STREAMING);
                                    b = true;
                                }
                                else {
                                    this.radio.audioCacheService.setStatus(key, CacheState.PLAYING);
                                    b = true;
                                }
                            }
                            else if (this.radio.audioService.isPaused()) {
                                this.radio.audioCacheService.setStatus(key, CacheState.PAUSED);
                                b = true;
                            }
                        }
                    }
                }
            }
            else {
                // No audio service: the loop only deletes cached entries that are offline or not
                // downloaded.
                for (int size2 = this.radio.attachedPlaylist.size(), j = 0; j < size2 && !this.isCancelled(); ++j) {
                    final AudioItem item3 = this.radio.attachedPlaylist.getItem(j);
                    if (item3 != null) {
                        final String key2 = item3.getUri();
                        if (this.radio.audioCacheService.isTracked(key2) && this.radio.audioCacheService.getItem(key2).isCached() && (!connected || !this.radio.isDownloaded(key2))) {
                            this.radio.audioCacheService.deleteItem(key2);
                            b = true;
                        }
                    }
                }
            }
        }
        else if (this.radio.attachedPlaylist != null) {
            final AudioCacheService cacheService = this.radio.audioCacheService;
        }
        // Boxed so that it fits the raw AsyncTask result type and can be unboxed in onPostExecute.
        return new Boolean(b);
    }
    
    @Override
    protected final void onCancelled() {
    }
    
    @Override
    protected final void onPostExecute(final Object o) {
        final Boolean b = (Boolean)o;
        // Redraws only when the task was not cancelled and at least one entry changed. The adapter
        // may be null, hence the check.
        if (!this.isCancelled() && b) {
            final BaseAdapter baseAdapter = (BaseAdapter)this.radio.getListAdapter();
            if (baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
            }
        }
    }
}
