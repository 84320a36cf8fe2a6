/*
 * In the background, walks the Radio44630 playlist and brings the audio cache service's entries in
 * line with connectivity and playback. For each tracked item it deletes cached copies the screen
 * no longer reports as cached, or every cached copy when offline. It starts downloads of queued
 * items when downloading is allowed. It also sets the current item's state to streaming, playing
 * or paused. onPostExecute tells the list adapter to redraw only if something changed and the task
 * was not cancelled.
 */
package com.mivorio.dev253178.app305041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class RadioCacheSyncTask extends AsyncTask {
	/**
	 * Must be set before execute, because doInBackground reads it with no null check.
	 */
	Radio44630 radio;
	
	@Override
	protected final void onCancelled() {}
	
	@Override
	protected final Object doInBackground(Object[] params) {
		boolean changed = false;
		
		// With no playlist or no cache service, the task changes nothing and returns FALSE.
		if (radio.playlist == null || radio.audioCacheService == null) {
			return new Boolean(changed);
		} else {
			boolean connected = ConnectivityUtil.isConnected(radio);
			boolean wifi = ConnectivityUtil.canDownload(radio);
			boolean hasService = radio.audioService != null;
			boolean samePlaylist = false;
			AudioItem currentItem = null;
			// currentItem stays null when there is no audio service. When the service holds a
			// different playlist, it is AudioItem.empty() instead of the service's current item.
			if (hasService) {
				samePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
				if (samePlaylist) {
					currentItem = radio.audioService.getCurrentItem();
				} else {
					currentItem = AudioItem.empty();
				}
			}
			
			int itemCount = radio.playlist.size();
			for (int i = 0; i < itemCount; i++ ) {
				// Checked once per item, so cancelling stops the loop at the next item while
				// changes already made stay in place.
				if (isCancelled()) {
					break;
				}
				AudioItem item = radio.playlist.getItem(i);
				if (item != null) {
					String itemId = item.getUri();
					if (hasService) {
						boolean current = AudioItem.isSame(item, currentItem);
						if (radio.audioCacheService.isTracked(itemId)) {
							CacheItem cacheItem = radio.audioCacheService.getItem(itemId);
							
							if (cacheItem.isCached()) {
								boolean keep = false;
								// When not connected, keep stays false, so every cached entry is
								// removed.
								if (connected == true) {
									keep = radio.isCached(itemId);
								}
								if (!keep) {
									radio.audioCacheService.deleteItem(itemId);
									changed = true;
								}
							}
							
							CacheState state = cacheItem.getState();
							// A QUEUED item is downloaded only when canDownload is true, the item
							// is cacheable and it is not already downloaded. Otherwise, a PLAYING
							// or STREAMING entry is set to STOPPED unless it is the current item
							// of this same playlist.
							if ((wifi == true) && (state == CacheState.QUEUED)) {
								if (item.isCacheable() && !radio.audioCacheService.isDownloaded(item.getUri())) {
									// Starting a download does not set changed, so a download on
									// its own triggers no redraw.
									radio.audioCacheService.download(item.getUri(), false, false);
								}
							} else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) {
								if (!samePlaylist || !current) {
									radio.audioCacheService.setStatus(itemId, CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// Runs for tracked and untracked items alike. The current item becomes
						// STREAMING or PLAYING while the service plays, PAUSED while it is paused,
						// and is left alone otherwise.
						if (samePlaylist) {
							if (current) {
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										radio.audioCacheService.setStatus(itemId, CacheState.STREAMING);
										changed = true;
									} else {
										radio.audioCacheService.setStatus(itemId, CacheState.PLAYING);
										changed = true;
									}
								} else if (radio.audioService.isPaused()) {
									radio.audioCacheService.setStatus(itemId, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					} else {
						// With no audio service, only the delete step runs and no item states are
						// set.
						if (radio.audioCacheService.isTracked(itemId)) {
							CacheItem cacheItem = radio.audioCacheService.getItem(itemId);
							if (cacheItem.isCached()) {
								boolean keep = false;
								if (connected == true) {
									keep = radio.isCached(itemId);
								}
								
								if (!keep) {
									radio.audioCacheService.deleteItem(itemId);
									changed = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}
	}
	
	@Override
	protected final void onPostExecute(Object result) {
		Boolean changed = (Boolean)result;

		// Example: if one cached item was deleted, the result is TRUE and notifyDataSetChanged
		// runs, unless the task was cancelled.
		if (!isCancelled() && changed.booleanValue()) {
			BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
