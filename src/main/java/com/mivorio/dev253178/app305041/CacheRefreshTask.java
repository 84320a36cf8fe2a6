/*
 * Reconciles cache records with the playlist on a background thread. It clears stale cached flags,
 * starts queued downloads and makes play states follow the audio service. The Boolean result says
 * whether anything changed; onPostExecute then refreshes the list adapter unless the task was
 * cancelled.
 */
package com.mivorio.dev253178.app305041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask {

	Radio44642 radio;

	@Override
	protected final Object doInBackground(Object[] unused) {
		boolean flag = false;
		boolean flag1 = false;
		// Without a playlist or a cache service nothing is checked and false is returned.
		if (radio.playlist != null && radio.audioCacheService != null) {
			flag1 = ConnectivityUtil.isCachingEnabled(radio);
			boolean canDownload = ConnectivityUtil.canDownload(radio);
			if (radio.audioService != null) {
				AudioItem audioItem;
				boolean samePlaylist;
				boolean sameItem;
				String itemId;
				// Play states are applied only when the service holds this same playlist;
				// otherwise the empty item is compared, so no entry counts as current.
				samePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
				if (samePlaylist)
					audioItem = radio.audioService.getCurrentItem();
				else
					audioItem = AudioItem.empty();
				flag = false;
				int itemCount = radio.playlist.size();
				for (int i = 0; i < itemCount && !isCancelled(); i++) {
					AudioItem item = radio.playlist.getItem(i);
					if (item != null) {
						itemId = item.getUri();
						sameItem = AudioItem.isSame(item, audioItem);
						if (radio.audioCacheService.isTracked(itemId)) {
							CacheItem cacheItem = radio.audioCacheService.getItem(itemId);
							// A cached entry is dropped once its file can no longer be read
							if (cacheItem.isCached() && (!flag1 || !radio.isTrackCached(itemId))) {
								radio.audioCacheService.setFlag(itemId, false);
								flag = true;
							}
							CacheState cacheState = cacheItem.getState();
							// Queued items download only while downloading is allowed and the item
							// is cacheable and not an asset.
							if (canDownload && cacheState == CacheState.QUEUED) {
								if (item.isCacheable() && !item.isAsset())
									radio.audioCacheService.download(item.getUri(), false, false);
							} else if (cacheState == CacheState.PLAYING
									|| cacheState == CacheState.STREAMING) {
								// An entry still PLAYING or STREAMING that is not the service's
								// current item goes to STOPPED; after moving from track A to B, A
								// is set to STOPPED.
								if (!samePlaylist || !sameItem) {
									radio.audioCacheService.setStatus(itemId, CacheState.STOPPED);
									flag = true;
								}
							}
						}
						// The current item takes STREAMING, PLAYING or PAUSED from the service; a
						// stopped service leaves it as is.
						if (samePlaylist && sameItem) {
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming()) {
									radio.audioCacheService.setStatus(itemId, CacheState.STREAMING);
									flag = true;
								} else {
									radio.audioCacheService.setStatus(itemId, CacheState.PLAYING);
									flag = true;
								}
							} else if (radio.audioService.isPaused()) {
								radio.audioCacheService.setStatus(itemId, CacheState.PAUSED);
								flag = true;
							}
						}
					}
				}

			} else {
				// With no audio service, only stale cache flags are cleared and play states stay
				// unchanged.
				flag = false;
				int itemCount = radio.playlist.size();
				for (int i = 0; i < itemCount && !isCancelled(); i++) {
					AudioItem item = radio.playlist.getItem(i);
					if (item != null) {
						String itemId = item.getUri();
						if (radio.audioCacheService.isTracked(itemId)) {
							CacheItem cacheItem = radio.audioCacheService.getItem(itemId);
							if (cacheItem.isCached() && (!flag1 || !radio.isTrackCached(itemId))) {
								radio.audioCacheService.setFlag(itemId, false);
								flag = true;
							}
						}
					}
				}

			}
		}

		return new Boolean(flag);
	}

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final void onPostExecute(Object obj) {
		Boolean boolean1;
		boolean1 = (Boolean) obj;
		if (!this.isCancelled() && boolean1.booleanValue()) {
			BaseAdapter listAdapter = (BaseAdapter) radio.getListAdapter();
			if (listAdapter != null)
				listAdapter.notifyDataSetChanged();
		}

	}
}
