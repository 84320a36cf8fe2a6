/*
 * Brings the cache records of a Radio44615 playlist into line with the device state and the
 * playback service, working on a background thread. doInBackground reads radio.playlist,
 * radio.audioCacheService and radio.audioService, writes flags and states through the cache
 * service, and returns whether it changed anything. onPostExecute redraws the list on the UI
 * thread only if something changed and the task was not cancelled.
 */
package com.mivorio.dev253178.app305041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Radio44615CacheSyncTask extends AsyncTask
{
	/**
	 * Must be set before execute(); it is dereferenced without a check.
	 */
	Radio44615 radio;
	

	@Override protected final Object doInBackground(Object[] params)
	{
		boolean changed = false;
		
		if (radio.playlist != null && radio.audioCacheService != null) {
			// Being offline counts as not cached, so while disconnected every stored item loses
			// its kept flag.
			boolean connected = ConnectivityUtil.isConnected(radio);
			boolean wifi = ConnectivityUtil.isWifi(radio);
			
			if (radio.audioService != null) {
				boolean isPlayingPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
				// When the service plays another playlist, the current item is AudioItem.empty()
				// and no row in this list matches it.
				AudioItem currentItem = (isPlayingPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty());
				
				// The loop tests isCancelled() on each item so that a cancel stops the walk early.
				for (int index = 0, size = radio.playlist.size(); index < size && !isCancelled(); index++) {
					AudioItem item = (AudioItem)radio.playlist.getItem(index);
					if (item != null) {
						String key = item.getUri();
						boolean isCurrentItem = AudioItem.isSame(item, currentItem);
						if (radio.audioCacheService.isTracked(key)) {
							CacheItem cacheItem = radio.audioCacheService.getItem(key);
							// A stored item loses its kept flag unless the device is online and
							// its file is still on disk.
							if (cacheItem.isCached() && !(connected && radio.isCached(key))) {
								radio.audioCacheService.setFlag(key, false);
								changed = true;
							}
							// A live mark is reset to STOPPED when the item is not current here,
							// or when the service is neither playing nor paused. For example, the
							// current item stays STREAMING only while the service is actually
							// playing or paused.
							CacheState cacheState = cacheItem.getState();
							if (wifi && cacheState == CacheState.QUEUED) {
								if (item.isCacheable() && !item.isAsset()) {
									radio.audioCacheService.download(item.getUri(), false, false);
								}
							} else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!isPlayingPlaylist || !isCurrentItem || (!radio.audioService.isPlaying() && !radio.audioService.isPaused()))) {
								radio.audioCacheService.setStatus(key, CacheState.STOPPED);
								changed = true;
							}
						}
						// The current item is then set from the service: STREAMING or PLAYING
						// while playing, PAUSED when paused. This also happens for items the cache
						// does not track.
						if (isPlayingPlaylist && isCurrentItem) {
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
				}				
			} else {
				// Without a playback service, only the kept-flag rule runs.
				for (int index = 0, size = radio.playlist.size(); index < size && !isCancelled(); index++) {
					AudioItem item = radio.playlist.getItem(index);
					if (item != null) {
						String key = item.getUri();
						if (radio.audioCacheService.isTracked(key)) {
							CacheItem cacheItem = radio.audioCacheService.getItem(key);
							if (cacheItem.isCached() && !(connected && radio.isCached(key))) {
								radio.audioCacheService.setFlag(key, false);
								changed = true;
							}
						}
					}
				}				
			}
		} 
		
		// The Boolean carries the change flag to onPostExecute through the raw Object result.
		return new Boolean(changed);				
	}

	@Override protected final void onPostExecute(Object result)
	{
		final Boolean changed = (Boolean)result;
		// The redraw is skipped when the task was cancelled or when nothing changed.
		if (!isCancelled() && changed) {
			BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override protected final void onCancelled()
	{

	}	
}
