/*
 * Does the same reconciliation for Radio44617, running off the main thread. doInBackground goes
 * through each playlist item: it unpins items that are no longer wanted, queues downloads for
 * items waiting in QUEUED, and copies the playing, streaming or paused state from the audio
 * service into the cache records. The worker thread reads the activity's fields directly, so radio
 * has to be set before execute. onPostExecute refreshes the list adapter once if any record
 * changed.
 */
package com.mivorio.dev253178.app305041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask4 extends AsyncTask {
    /**
     * Activity being reconciled; it is dereferenced without a null check, so it must be assigned
     * before the task runs.
     */
    Radio44617 radio;

    protected final Object doInBackground(Object... params) {
        boolean changed;
        changed = false;
        // Unless both the playlist and the cache service exist, the task skips its work; at least
        // one is null in this branch, so changed stays false.
        if((this.radio.playlist==null)||(this.radio.audioCacheService==null)) {
            changed = this.radio.playlist!=null&&(this.radio.audioCacheService!=null);
        } else {
            // The network state is sampled once, before the loop, and each item in this run is
            // judged against that same sample.
            boolean netWifi = ConnectivityUtil.isWifi(this.radio);
            boolean netAvail = ConnectivityUtil.canDownload(this.radio);
            if(this.radio.audioService!=null) {
                Playlist svcPlaylist = this.radio.audioService.getPlaylist();
                // When the service is playing some other playlist, usingPl is false and
                // AudioItem.empty() replaces the service's current item when sameItem is computed.
                boolean usingPl = this.radio.playlist.isSamePlaylist(svcPlaylist);
                AudioItem current = usingPl ? this.radio.audioService.getCurrentItem() : AudioItem.empty();

                int size = this.radio.playlist.size();

                // isCancelled() is checked before every item, so a cancel stops the walk partway
                // through while keeping changes already made.
                for(int i = 0; i < size&&!isCancelled(); ++i) {
                    AudioItem item = this.radio.playlist.getItem(i);

                    if(item!=null) {
                        String itemId = item.getUri();
                        boolean sameItem = AudioItem.isSame(item, current);

                        if(this.radio.audioCacheService.isTracked(itemId)) {
                            CacheItem cached = this.radio.audioCacheService.getItem(itemId);
                            if(cached.isCached()) {
                                // A pin is kept only on Wi-Fi and only for items isCached
                                // accepts. Otherwise it is dropped.
                                boolean required = netWifi&&this.radio.isCached(itemId);

                                if(!required) {
                                    this.radio.audioCacheService.setFlag(itemId, false);
                                    changed = true;
                                }
                            }

                            CacheState cacheState = cached.getState();
                            // A queued item starts downloading only while downloads are allowed
                            // and it is not downloaded yet. Starting a download does not set
                            // changed.
                            if(netAvail&&cacheState==CacheState.QUEUED) {
                                if(item.isCacheable()) {
                                    if(!this.radio.audioCacheService.isDownloaded(item.getUri())) {
                                        this.radio.audioCacheService.download(item.getUri(), false, false);
                                    }
                                }
                            } else if(cacheState==CacheState.PLAYING||cacheState==CacheState.STREAMING) {

                                // A stale PLAYING or STREAMING mark on an item the service is not
                                // currently playing from this playlist is reset to STOPPED.
                                if(!usingPl||!sameItem) {
                                    this.radio.audioCacheService.setStatus(itemId, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Only the service's current item gets its status from the live player:
                        // STREAMING if it is streaming, otherwise PLAYING, or PAUSED if it is
                        // paused; in any other state the record is left as it is.
                        if(usingPl&&sameItem) {
                            if(this.radio.audioService.isPlaying()) {
                                if(this.radio.audioService.isStreaming()) {
                                    this.radio.audioCacheService.setStatus(itemId, CacheState.STREAMING);
                                } else {
                                    this.radio.audioCacheService.setStatus(itemId, CacheState.PLAYING);
                                }


                                changed = true;
                            } else if(this.radio.audioService.isPaused()) {
                                this.radio.audioCacheService.setStatus(itemId, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // If no audio service is bound, only the pin check runs; no download starts and no
                // playback status is touched.
                int size = this.radio.playlist.size();

                for(int i = 0; i < size&&!isCancelled(); ++i) {

                    AudioItem item = this.radio.playlist.getItem(i);

                    if(item!=null) {
                        String itemId = item.getUri();

                        if(this.radio.audioCacheService.isTracked(itemId)) {
                            CacheItem cached = this.radio.audioCacheService.getItem(itemId);
                            if(cached.isCached()) {
                                boolean required = netWifi&&this.radio.isCached(itemId);

                                if(!required) {
                                    this.radio.audioCacheService.setFlag(itemId, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        return Boolean.valueOf(changed);
    }

    protected final void onCancelled() {
    }

    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // The result is always a non-null Boolean, so the unboxing is safe, and the adapter is
        // notified at most once per run.
        if(!this.isCancelled()&&changed) {
            BaseAdapter adapter = (BaseAdapter) this.radio.getListAdapter();
            if(adapter!=null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
