package com.mivorio.dev253178.app305041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * A background pass that brings each cached playlist entry's cached file and state in line with
 * playback. It reports whether anything changed, so the list is redrawn only then.
 */
final class CacheSyncTask7 extends AsyncTask {
	/**
	 * Must be assigned before execute(); if it is null, doInBackground throws.
	 */
	Radio44633 radio;

	@Override
	protected final Object doInBackground(Object[] params) {
		boolean changes = false;

		// Bring the cache state of every playlist entry in line with playback
		// and connectivity

		// Playlist and cache service must be defined
		if (radio.playlist != null && radio.audioCacheService != null) {
			// Check current connection availability
			boolean connected = ConnectivityUtil.isConnected(radio);

			// Check if caching should be allowed right now
			boolean allowCache = ConnectivityUtil.canDownload(radio);

			// Audio service is bound
			if (radio.audioService != null) {
				// Get the current item if the service plays this playlist
				boolean playingFromCache = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
				// When the service plays another playlist, each entry is compared against
				// AudioItem.empty() instead.
				AudioItem currentItem = playingFromCache ? radio.audioService.getCurrentItem() : AudioItem.empty();

				int i = 0, count = radio.playlist.size();
				// Cancellation is checked once per entry, so a cancel stops at the next item.
				while (i < count && !isCancelled()) {
					// Get an item from our playlist
					AudioItem v = radio.playlist.getItem(i);

					if (v != null) {
						String key = v.getUri();
						boolean current = AudioItem.isSame(v, currentItem);
						if (radio.audioCacheService.isTracked(key)) {
							CacheItem ci = radio.audioCacheService.getItem(key);

							// Drop the cached file unless connected and the item
							// is kept in the cache
							if (ci.isCached() && !(connected && radio.isCachedFileAvailable(key))) {
								// The cached file survives only while connected and while
								// isCachedFileAvailable still holds for this key.
								radio.audioCacheService.deleteItem(key);
								changes = true;
							}

							// Download queued items when caching is allowed
							CacheState s = ci.getState();
							if (allowCache && s == CacheState.QUEUED) {
								// Only items that need caching and are not local
								if (v.isCacheable() && !v.isAsset()) {
									radio.audioCacheService.download(v.getUri(), false, false);
								}
							} else if (s == CacheState.PLAYING || s == CacheState.STREAMING) {
								// Stop items that are no longer the current one being played
								if (!playingFromCache || !current) {
									// A leftover PLAYING or STREAMING state is reset to STOPPED
									// for every entry except the current one.
									radio.audioCacheService.setStatus(key, CacheState.STOPPED);
									changes = true;
								}
							}
						}

						// Mirror the playback state of the current item
						if (playingFromCache && current) {
							// Mirroring runs even when the key is not in the cache yet.
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming()) {
									radio.audioCacheService.setStatus(key, CacheState.STREAMING);
									changes = true;
								} else {
									radio.audioCacheService.setStatus(key, CacheState.PLAYING);
									changes = true;
								}
							} else if (radio.audioService.isPaused()) {
								radio.audioCacheService.setStatus(key, CacheState.PAUSED);
								changes = true;
							}
						}
					}

					i++;
				}
			}
			// Without the audio service only the cached files are checked
			else {
				// Without a bound audio service, only the cached-file rule above applies and states
				// are left alone.
				int i = 0, count = radio.playlist.size();
				while (i < count && !isCancelled()) {
					// Get an item from our playlist
					AudioItem v = radio.playlist.getItem(i);

					if (v != null) {
						// Only items that are cached are considered
						String key = v.getUri();
						if (radio.audioCacheService.isTracked(key)) {
							CacheItem ci = radio.audioCacheService.getItem(key);
							if (ci.isCached() && !(connected && radio.isCachedFileAvailable(key))) {
								radio.audioCacheService.deleteItem(key);
								changes = true;
							}
						}
					}

					i++;
				}
			}
		} else {
			if (radio.playlist != null) {
				AudioCacheService service = radio.audioCacheService;
			}
		}

		// The boxed result is unboxed in onPostExecute.
		return new Boolean(changes);
	}

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final void onPostExecute(Object result) {
		Boolean set = (Boolean)result;
		// A cancelled task never refreshes the adapter.
		if (!isCancelled()) {
			// Force data in playlist adapter to be updated if necessary to
			// display cache state
			if (set.booleanValue()) {
				BaseAdapter ad = (BaseAdapter)radio.getListAdapter();
				if (ad != null) {
					ad.notifyDataSetChanged();
				}
			}
		}
	}

}
