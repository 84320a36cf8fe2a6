/*
 * Reconciles, in the background, the cache service's records with the radio screen's playlist and
 * with the audio service's current state. For each tracked item, it deletes a cached entry unless
 * the device is connected and radio.isCached agrees. It starts queued downloads on Wi-Fi. It
 * resets PLAYING or STREAMING records to STOPPED when the item is no longer the current one. The
 * current item is then marked STREAMING, PLAYING or PAUSED. Without an audio service, only the
 * cached-entry check runs. Any change makes onPostExecute refresh the list adapter.
 */
package com.mivorio.dev253178.app305041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask6 extends AsyncTask<Object,Object,Object> {
	
	/**
	 * Set by the caller before execute; no constructor assigns it, and doInBackground dereferences
	 * it at once.
	 */
	Radio44626 radio;
	
	protected final Object doInBackground (Object... ignored) {
		
		boolean dataChanged = false;
		if (radio.playlist != null && radio.audioCacheService != null) {
			
			// Connectivity is read once, so the whole pass uses one snapshot.
			final boolean connected = ConnectivityUtil.isConnected(radio);
			final boolean wifi = ConnectivityUtil.isWifi(radio);
			
			if (radio.audioService != null) {
				
				final boolean playingPlaylist = 
						radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
				
				// The current item is taken only when this playlist is the one playing; otherwise
				// it is compared against AudioItem.empty().
				final AudioItem currentItem = 
						playingPlaylist ? 
								radio.audioService.getCurrentItem() : 
									AudioItem.empty();
						
				final int playlistLength = radio.playlist.size();
				
				for (int i = 0; i < playlistLength; i++) {
					
					// Cancellation is checked once per item, so a cancelled pass stops between
					// items.
					if (isCancelled()) {
						break;
					}
					
					final AudioItem item = radio.playlist.getItem(i);
					
					if (item != null) {
					
						final String id = item.getUri();
						final boolean currentItemMatches = AudioItem.isSame(item, currentItem);
						if (radio.audioCacheService.isTracked(id)) {
							
							final CacheItem CacheItem = radio.audioCacheService.getItem(id);
							if (CacheItem.isCached()) {
								
								// A cached file is kept only while connected and isCached
								// agrees; otherwise its cached flag is dropped.
								final boolean keepIt = 
									connected && 
										radio.isCached(id);
		
								if (! keepIt) {
									radio.audioCacheService.deleteItem(id);
									dataChanged = true;
								}
							}
							
							final CacheState state = CacheItem.getState();
							
							// Queued items download only on Wi-Fi, and only when they are
							// cacheable and not assets.
							if (wifi && (state == CacheState.QUEUED)) {
								if (item.isCacheable() && !item.isAsset()) {
								
									radio.audioCacheService.download(item.getUri(), false, false);
								}
							} else if (
									state == CacheState.PLAYING ||
									state == CacheState.STREAMING) {
								// A PLAYING or STREAMING record is reset when another playlist is
								// playing or this item is not current.
								if (!playingPlaylist || !currentItemMatches) {
									radio.audioCacheService.setStatus(id,CacheState.STOPPED);
									dataChanged = true;
								}
							}
						}
				
						// Marking the current item runs even when its id is not tracked.
						if (playingPlaylist && currentItemMatches) {
							// A state that is neither playing nor paused leaves the record
							// unchanged.
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming()) {
									radio.audioCacheService.setStatus(id,CacheState.STREAMING);
								} else {
									radio.audioCacheService.setStatus(id,CacheState.PLAYING);
								}
								dataChanged = true;
							} else if (radio.audioService.isPaused()) {
								radio.audioCacheService.setStatus(id,CacheState.PAUSED);
								dataChanged = true;
							}
						}
					}
				}
			} else {
				// audioService == null
				final int playlistLength = radio.playlist.size();
				
				// Without an audio service, only the cached-entry check runs, because no playback
				// state is known.
				for (int i = 0; i < playlistLength; i++) {
					
					if (isCancelled()) {
						break;
					}
					
					final AudioItem item = radio.playlist.getItem(i);
					
					if (item != null) {
					
						final String id = item.getUri();
						if (radio.audioCacheService.isTracked(id)) {
							
							final CacheItem CacheItem = radio.audioCacheService.getItem(id);
							if (CacheItem.isCached()) {
								
								final boolean keepIt = 
									connected && 
										radio.isCached(id);
		
								if (! keepIt) {
									radio.audioCacheService.deleteItem(id);
									dataChanged = true;
								}
							}
						}
					}
				}
			}
			
		} else {
			if (radio.playlist != null) {
				// audioCacheService == null
			}
		}
		return new Boolean(dataChanged);
	}
	protected final void onCancelled () {
	}
	protected final void onPostExecute (Object result) {
		final boolean changed = (Boolean)result;
		// A cancelled task skips the refresh; otherwise the adapter is notified only if some
		// record changed.
		if (! isCancelled() && changed ) {
			final BaseAdapter a = (BaseAdapter)radio.getListAdapter();
			if (a != null) {
				a.notifyDataSetChanged();
			}
		}
	}
}
