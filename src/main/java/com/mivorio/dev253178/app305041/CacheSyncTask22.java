/*
 * Walks the activity's playlist in the background and brings each item's cache-service record in
 * line with connectivity and with what the playback service is doing, returning whether any record
 * was touched. onPostExecute redraws the list only in that case.
 */
package com.mivorio.dev253178.app305041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask22 extends AsyncTask {
	Radio44623 radio;

	@Override
	protected final Object doInBackground(Object[] params) {
		boolean changed;
		// Without a playlist or a cache service, nothing is touched and the result is false.
		if (radio.playlist != null && radio.cacheService != null) {
			boolean connected = ConnectivityUtil.isConnected(radio);
			boolean downloadAllowed = ConnectivityUtil.canDownload(radio);
			if (radio.audioService != null) {
				// currentItem is the service's current track only when the service plays this same
				// playlist; otherwise comparisons use AudioItem.empty().
				boolean ownPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
				AudioItem currentItem;
				if (ownPlaylist)
					currentItem = radio.audioService.getCurrentItem();
				else
					currentItem = AudioItem.empty();
				int count = radio.playlist.size();
				changed = false;
				// A cancelled task stops early, so changed then covers only the items visited.
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem item = radio.playlist.getItem(i);
					if (item != null) {
						String key = item.getUri();
						boolean isCurrent = AudioItem.isSame(item, currentItem);
						if (radio.cacheService.isTracked(key)) {
							CacheItem cacheItem = radio.cacheService
									.getItem(key);
							// A cached flag is cleared unless the device is connected and the
							// activity's isCached also holds; offline, for example, every cached
							// tracked item is cleared.
							if (cacheItem.isCached()
									&& !(connected && radio.isCached(key))) {
								radio.cacheService.setFlag(key, false);
								changed = true;
							}
							CacheState state = cacheItem.getState();
							// A queued item starts a download only when downloading is allowed and
							// the item is cacheable and not an asset; otherwise, a PLAYING or
							// STREAMING entry that is not the service's current item is reset to
							// STOPPED.
							if (downloadAllowed && state == CacheState.QUEUED) {
								if (item.isCacheable() && !item.isAsset())
									radio.cacheService.download(
											item.getUri(), false, false);
							} else if ((state == CacheState.PLAYING
									|| state == CacheState.STREAMING)
									&& (!ownPlaylist || !isCurrent)) {
								radio.cacheService.setStatus(key,
										CacheState.STOPPED);
								changed = true;
							}
						}
						// This block sits outside the isTracked check, so the current item gets
						// STREAMING, PLAYING or PAUSED from the service even if it is untracked; a
						// service that is neither playing nor paused leaves its status alone.
						if (ownPlaylist && isCurrent) {
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming()) {
									radio.cacheService.setStatus(key,
											CacheState.STREAMING);
									changed = true;
								} else {
									radio.cacheService.setStatus(key,
											CacheState.PLAYING);
									changed = true;
								}
							} else if (radio.audioService.isPaused()) {
								radio.cacheService.setStatus(key,
										CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			} else {
				// Without a playback service, only cached flags are reconciled and no status
				// changes.
				int count = radio.playlist.size();
				changed = false;
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem item = radio.playlist.getItem(i);
					if (item != null) {
						String key = item.getUri();
						if (radio.cacheService.isTracked(key)
								&& radio.cacheService.getItem(key).isCached()
								&& !(connected && radio.isCached(key))) {
							radio.cacheService.setFlag(key, false);
							changed = true;
						}
					}
				}

			}
		} else {
			if (radio.playlist != null) {
				AudioCacheService cacheService = radio.cacheService;
			}
			changed = false;
		}
		return new Boolean(changed);
	}

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final void onPostExecute(Object result) {
		Boolean changed = (Boolean) result;
		// A cancelled task, or a pass that changed nothing, leaves the list as is; otherwise
		// notifyDataSetChanged redraws the rows from the updated records.
		if (!isCancelled() && changed.booleanValue()) {
			BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
}
