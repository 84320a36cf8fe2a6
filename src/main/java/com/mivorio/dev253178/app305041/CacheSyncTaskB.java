/*
 * Matches the cache service's per-item records to the playlist and playback state on a background
 * thread, then redraws the list if any record changed. doInBackground goes through every playlist
 * item that the cache service tracks. It clears the cached flag when there is no connection or the
 * activity's isCached check fails, and starts downloads for queued items on Wi-Fi. It also sets
 * each item's state to match playback. onPostExecute gets the Boolean result on the UI thread.
 */
package com.mivorio.dev253178.app305041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTaskB extends AsyncTask {
	/**
	 * Must be assigned before execute, because both background and UI callbacks read it without a
	 * null check.
	 */
	Radio44609 radio;
	
	@Override
	protected final Object doInBackground(Object[] params) {
		boolean changed = false;
		if ((radio.playlist != null) && (radio.audioCacheService != null)) {
			boolean connected = ConnectivityUtil.isConnected(radio);
			boolean wifi = ConnectivityUtil.isWifi(radio);
			if (radio.audioService != null) {
				boolean playingThisPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
				// When the service is playing another playlist, AudioItem.empty() is used, so the
				// current item never comes from a playlist this activity isn't showing.
				AudioItem currentItem = playingThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
				String key;
				AudioItem item;
				int count = radio.playlist.size();
				for (int i = 0; i < count; i++) {
					// Cancellation is checked once per item. Records changed before the break stay
					// changed, but onPostExecute then skips the redraw.
					if (isCancelled()) break;
					item = radio.playlist.getItem(i);
					if (item == null) continue;
					key = item.getUri();
					boolean itemsMatch = AudioItem.isSame(item, currentItem);
					if (radio.audioCacheService.isTracked(key)) {
						CacheItem cItem = radio.audioCacheService.getItem(key);
						if (cItem.isCached()) {
							// Example: if the device is offline, every tracked item marked cached
							// has its flag cleared, even if the file exists.
							if ((!connected) || (!radio.isCached(key))) {
								radio.audioCacheService.setFlag(key, false);
								changed = true;
							}
						}
						CacheState cs = cItem.getState();
						// Downloads start only on Wi-Fi, for items still QUEUED, cacheable and not
						// yet downloaded.
						if (wifi && (cs == CacheState.QUEUED)) {
							if (item.isCacheable()) {
								if (!radio.audioCacheService.isDownloaded(item.getUri())) {
									radio.audioCacheService.download(item.getUri(), false, false);
								}
							}
						} else if ((cs == CacheState.PLAYING) || (cs == CacheState.STREAMING)) {
							// A PLAYING or STREAMING record becomes STOPPED unless it is the item
							// playing from this playlist. After a track change, the old entry is
							// stopped here and the new one is set below.
							if (!playingThisPlaylist || !itemsMatch) {
								radio.audioCacheService.setStatus(key, CacheState.STOPPED);
								changed = true;
							}
						}
					}
					// This runs outside the isTracked check, so the current item's state is set
					// even if it is untracked. If the service is neither playing nor paused, the
					// state is left as it was.
					if (playingThisPlaylist && itemsMatch) {
						if (radio.audioService.isPlaying()) {
							if (radio.audioService.isStreaming()) {
								radio.audioCacheService.setStatus(key, CacheState.STREAMING);
								changed = true;
							} else {
								radio.audioCacheService.setStatus(key, CacheState.PLAYING);
								changed = true;
							}
						} else if (radio.audioService.isPaused()) {
							radio.audioCacheService.setStatus(key, CacheState.PAUSED);
							changed = true;
						}
					}
				}
			} else {
				// Without a playback service only the cached flag is reconciled; states and
				// downloads are left alone.
				int count = radio.playlist.size();
				String key;
				AudioItem item;
				for (int i = 0; i < count; i++) {
					if (isCancelled()) break;
					item = radio.playlist.getItem(i);
					if (item == null) continue;
					key = item.getUri();
					if (radio.audioCacheService.isTracked(key)) {
						CacheItem cItem = radio.audioCacheService.getItem(key);
						if (cItem.isCached()) {
							if ((!connected) || (!radio.isCached(key))) {
								radio.audioCacheService.setFlag(key, false);
								changed = true;
							}
						}
					}
				}
			}
		}
		return new Boolean(changed);
	}
	
	@Override
	protected final void onCancelled() {
		
	}
	
	@Override
	protected final void onPostExecute(Object result) {
		// A cancelled task skips the redraw even if it already changed records.
		if (isCancelled()) return;
		boolean changed = ((Boolean)result).booleanValue();
		if (changed) {
			// The list adapter is cast to BaseAdapter so that notifyDataSetChanged makes the list
			// redraw the updated states.
			BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
