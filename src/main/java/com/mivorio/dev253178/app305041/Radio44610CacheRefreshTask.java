/*
 * Runs off the UI thread to bring each playlist item's cache-service entry in line with
 * connectivity and with what the audio service is playing. On the UI thread it then tells the list
 * adapter to redraw if any entry changed. doInBackground returns a Boolean that onPostExecute
 * unboxes. The task reads and writes the activity's playlist, cacheService and audioService fields
 * while the task runs.
 */
package com.mivorio.dev253178.app305041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background task that syncs the cache state of all tracks in the playlist
 * with the player, then refreshes the list if anything changed.
 */
final class Radio44610CacheRefreshTask extends AsyncTask {
    /**
     * Assigned from outside the task and never null-checked here, so it must be set before
     * execute().
     */
    Radio44610 radio;

    @Override
    protected final Object doInBackground(Object[] params) {
        // Every branch below assigns this before the return, so the result is true only when some
        // setFlag or setStatus call ran.
        boolean anyChanged;

        if (radio.playlist != null && radio.cacheService != null) {
            // Both checks run once per task and are reused for every item.
            boolean keepCached = ConnectivityUtil.isConnected(radio);
            boolean isDownloading = ConnectivityUtil.canDownload(radio);

            // With an audio service bound, the full check runs: cached flags, queued downloads and
            // playback states. The else branch only clears cached flags.
            if (radio.audioService != null) {
                boolean isPlaying = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                // When the service holds a different playlist, items are compared with
                // AudioItem.empty() instead of the service's current item.
                AudioItem currentItem = isPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();

                int count = radio.playlist.size();
                anyChanged = false;
                // The loop stops as soon as the task is cancelled, so a partial pass reports only
                // the changes made so far.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = radio.playlist.getItem(i);
                    if (item != null) {
                        String id = item.getUri();
                        boolean isCurrentlyPlayingItem = AudioItem.isSame(item, currentItem);

                        // Untracked ids skip these cache checks but still reach the player sync
                        // further down, which calls setStatus on them.
                        if (radio.cacheService.isTracked(id)) {
                            CacheItem ci = radio.cacheService.getItem(id);
                            // Drop the cached flag when the cached copy can't be kept
                            if (ci.isCached() && !(keepCached && radio.isFileCached(id))) {
                                // Example: an entry marked cached, with keepCached true but
                                // isFileCached(id) false, has its flag cleared.
                                radio.cacheService.setFlag(id, false);
                                anyChanged = true;
                            }

                            CacheState state = ci.getState();
                            // A queued item is handed to download only while downloads are allowed
                            // and the item is cacheable and not an asset. This path never sets
                            // anyChanged.
                            if (isDownloading && state == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.isAsset()) {
                                    radio.cacheService.download(item.getUri(), false, false);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                    && (!isPlaying || !isCurrentlyPlayingItem
                                            || !(radio.audioService.isPlaying() || radio.audioService.isPaused()))) {
                                // A PLAYING or STREAMING entry becomes STOPPED in three cases: the
                                // service is on another playlist, the entry is not the current
                                // item, or the service is neither playing nor paused.
                                radio.cacheService.setStatus(id, CacheState.STOPPED);
                                anyChanged = true;
                            }
                        }

                        // Sync the current item's state with the player
                        if (isPlaying && isCurrentlyPlayingItem) {
                            // Runs after the STOPPED reset above. The current item ends as
                            // STREAMING, PLAYING or PAUSED to match the service. If the service is
                            // in none of those states, no status is set here.
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.cacheService.setStatus(id, CacheState.STREAMING);
                                    anyChanged = true;
                                } else {
                                    radio.cacheService.setStatus(id, CacheState.PLAYING);
                                    anyChanged = true;
                                }
                            } else if (radio.audioService.isPaused()) {
                                radio.cacheService.setStatus(id, CacheState.PAUSED);
                                anyChanged = true;
                            }
                        }
                    }
                }
            } else {
                // Without an audio service, playback states are left untouched and only stale
                // cached flags are cleared.
                int count = radio.playlist.size();
                anyChanged = false;
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = radio.playlist.getItem(i);
                    if (item != null) {
                        String id = item.getUri();
                        if (radio.cacheService.isTracked(id) && radio.cacheService.getItem(id).isCached()
                                && !(keepCached && radio.isFileCached(id))) {
                            radio.cacheService.setFlag(id, false);
                            anyChanged = true;
                        }
                    }
                }
            }
        } else {
            // With no playlist or no cache service nothing is checked, so no redraw follows.
            anyChanged = false;
        }

        return Boolean.valueOf(anyChanged);
    }

    /**
     * Nothing to undo on cancel, and the background result is dropped.
     */
    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean anyChanged = (Boolean) result;
        // Redraws only for a run that was not cancelled and changed at least one entry.
        if (!isCancelled() && anyChanged.booleanValue()) {
            // A null adapter is skipped, so nothing is redrawn until one is set.
            BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
