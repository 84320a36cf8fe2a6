/*
 * Walks Radio's playlist off the UI thread and brings each tracked cache entry in line with
 * connectivity and with the playback service. doInBackground returns a Boolean that onPostExecute
 * reads to decide whether to call notifyDataSetChanged once. The constructor leaves Radio null and
 * doInBackground dereferences it, so the field must be assigned before the task runs.
 */
package com.mivorio.dev253178.app305041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Syncs cache entry states with the playback service; the result tells whether the list must be redrawn.
final class CacheStatusTask extends AsyncTask {

    CacheStatusTask() {
        Radio = null;
    }

    protected final Object doInBackground(Object params[]) {
		boolean updateModels = false;
		// With no playlist or no cache service nothing is synced and false is returned.
		if (Radio.playlist == null
				|| Radio.audioCacheService == null)
		{
			if (Radio.playlist != null)
			{
				AudioCacheService cacheService = Radio.audioCacheService;
			}
		} else
		{
			boolean isConnected = ConnectivityUtil.isConnected(Radio);
			boolean isWifi = ConnectivityUtil.isWifi(Radio);
			if (Radio.audioService != null)
			{
				boolean isServicePlaylist = Radio.playlist.isSamePlaylist(Radio.audioService.getPlaylist());
				AudioItem audioItem = null;
				// When this is not the service's playlist, every use of isSameItem below is paired
				// with isServicePlaylist, so the empty item never changes an outcome.
				if (isServicePlaylist)
					audioItem = Radio.audioService.getCurrentItem();
				else
					audioItem = AudioItem.empty();
				int cpTotal = Radio.playlist.size();
				// Checking isCancelled each pass stops the walk early, but changes already made to
				// the cache service stay.
				for (int cpIndex = 0; 
					cpIndex < cpTotal && !isCancelled(); 
					cpIndex++)
				{
					AudioItem item = Radio.playlist.getItem(cpIndex);
					if (item != null)
					{
						String key = item.getUri();
						boolean isSameItem = AudioItem.isSame(item, audioItem);

						if (Radio.audioCacheService.isTracked(key))
						{
							CacheItem cacheItem = Radio.audioCacheService.getItem(key);
							// A cached entry loses its keep flag when offline or when its file is
							// gone.
							if (cacheItem.isCached()
									&& (!isConnected || !Radio.isCached(key)))
							{
								Radio.audioCacheService.setFlag(key, false);
								updateModels = true;
							}
							CacheState cacheState = cacheItem.getState();
							// On Wi-Fi a queued entry whose item is cacheable and not yet
							// downloaded starts a download; this branch does not count as a model
							// change.
							if (isWifi && cacheState == CacheState.QUEUED)
							{
								if (item.isCacheable() && !Radio.audioCacheService.isDownloaded(item.getUri()))
									Radio.audioCacheService.download(item.getUri(), false, false);
							} else
								if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
										&& (!isServicePlaylist || !isSameItem))
								{
									// An entry still marked PLAYING or STREAMING that is not the
									// service's current item is reset, e.g. when the service has
									// moved on to another track.
									Radio.audioCacheService.setStatus(key, CacheState.STOPPED);
									updateModels = true;
								}
						} 
						// Runs for the current item even when it is not tracked; playing maps to
						// STREAMING or PLAYING, paused to PAUSED, and any other service state
						// leaves the entry unchanged.
						if (isServicePlaylist && isSameItem)
						{
							if (Radio.audioService.isPlaying())
							{
								if (Radio.audioService.isStreaming())
								{
									Radio.audioCacheService.setStatus(key, CacheState.STREAMING);
									updateModels = true;
								} else
								{
									Radio.audioCacheService.setStatus(key, CacheState.PLAYING);
									updateModels = true;
								}
							} else
								if (Radio.audioService.isPaused())
								{
									Radio.audioCacheService.setStatus(key, CacheState.PAUSED);
									updateModels = true;
								}
						}
					} 
				}

			} else
			{
				// Without a playback service only the offline or missing-file check runs; no
				// playback states are touched.
				int csTotal = Radio.playlist.size();
				for (int csIndex = 0; 
					csIndex < csTotal 
					&& !isCancelled(); 
					csIndex++)
				{
					AudioItem item = Radio.playlist.getItem(csIndex);
					if (item != null)
					{
						String key = item.getUri();
						if (Radio.audioCacheService.isTracked(key) 
							&& Radio.audioCacheService.getItem(key).isCached()
							&& (!isConnected || !Radio.isCached(key)))
						{
							Radio.audioCacheService.setFlag(key, false);
							updateModels = true;
						}
					}
				}
			}
		}
		return Boolean.valueOf(updateModels);
    }

    protected final void onCancelled() {}

    protected final void onPostExecute(Object result) {
		boolean updateModels = ((Boolean)result).booleanValue();
		// A cancelled task never touches the adapter, and a false result or a null adapter leaves
		// the list as drawn.
		if (!isCancelled())
			if (updateModels)
			{
				BaseAdapter adapter = (BaseAdapter)Radio.getListAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
					return;
				}
			}
    }

    Radio44641 Radio;
}
