/*
 * Background task that brings the cache entries of a Radio44635 playlist in line with the settings
 * and the playback service. Cached items that should not be kept have their flag cleared, queued
 * items may start downloading, and the current item gets its play state. onPostExecute refreshes
 * the list adapter on the main thread only when something changed and the task was not cancelled.
 * The activity field must be assigned before execute, because the constructor leaves it null.
 */
package com.mivorio.dev253178.app305041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class RadioCacheSyncTask2 extends AsyncTask
{
	/**
	 * Owning activity; it is read from the background thread and, for the adapter, from the main
	 * thread.
	 */
	Radio44635 activity;

	@Override
	final protected void onCancelled()
	{
	}

	@Override
	final protected void onPostExecute(final Object result)
	{
		boolean bDidStuff = ((Boolean) result).booleanValue();
		if (!isCancelled() && bDidStuff)
		{
			final BaseAdapter baseAdapter = (BaseAdapter)activity.getListAdapter();
			if (baseAdapter != null)
				baseAdapter.notifyDataSetChanged();
		}
	}

	// Brings the cache states of the playlist items in line with the playback service; returns whether anything changed
	@Override
	protected final Object doInBackground(Object[] args)
	{
		boolean bDidStuff = false;
		if (activity.playlist != null && activity.audioCacheService != null)
		{
			// Both settings are read once per run, so a change made during the loop applies only
			// to the next run.
			boolean autoSaveItems = ConnectivityUtil.isCachingEnabled(activity);
			boolean autoCacheLists = ConnectivityUtil.canDownload(activity);
			if (activity.audioService != null)
			{
				// Unless the service holds this same playlist, currentItem is the empty item, and
				// no entry gets a play state in this run.
				boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				AudioItem currentItem = null;
				if (playing)
					currentItem = activity.audioService.getCurrentItem();
				else
					currentItem = AudioItem.empty();
				int count = activity.playlist.size();
				// isCancelled is checked on each pass, so a cancel takes effect between items.
				for (int i = 0; i < count && !isCancelled(); ++i)
				{
					AudioItem audioitem = activity.playlist.getItem(i);
					if (audioitem != null)
					{
						String CacheKey = audioitem.getUri();
						boolean isThisAudioItem = AudioItem.isSame(audioitem, currentItem);
						if (activity.audioCacheService.isTracked(CacheKey))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(CacheKey);
							// An entry stays flagged only when auto-save is on and
							// Radio44635.isItemInUse reports the key; in every other case setFlag
							// clears it. Nothing is deleted at this point.
							if (cacheItem.isCached() && !(autoSaveItems && Radio44635.isItemInUse(activity, CacheKey)))
							{
								activity.audioCacheService.setFlag(CacheKey, false);
								bDidStuff = true;
							}
							CacheState cachestate = cacheItem.getState();
							// Starting a download leaves bDidStuff unchanged, so a download alone
							// triggers no list refresh.
							if (autoCacheLists && cachestate == CacheState.QUEUED)
							{
								if (audioitem.isCacheable())
								{
									if (!audioitem.isAsset())
										activity.audioCacheService.download(audioitem.getUri(), false, false);
								}
							}
							else if ((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) && (!playing || !isThisAudioItem))
							{
								// A stale PLAYING or STREAMING mark on any entry other than the
								// service's current item, or on every entry when another playlist
								// is playing, goes back to STOPPED.
								activity.audioCacheService.setStatus(CacheKey, CacheState.STOPPED);
								bDidStuff = true;
							}
						}
						// This step runs even for keys that are not tracked. If the service is
						// neither playing nor paused, the state set above stays.
						if (playing && isThisAudioItem)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setStatus(CacheKey, CacheState.STREAMING);
									bDidStuff = true;
								}
								else
								{
									activity.audioCacheService.setStatus(CacheKey, CacheState.PLAYING);
									bDidStuff = true;
								}
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setStatus(CacheKey, CacheState.PAUSED);
								bDidStuff = true;
							}
						}
					}
				}

			}
			else
			{
				// Without a playback service only the cached flags are brought in line, and play
				// states are left as they are.
				int playlistItemCount = activity.playlist.size();
				for (int i = 0; i < playlistItemCount && !isCancelled(); ++i)
				{
					AudioItem audioitem1 = activity.playlist.getItem(i);
					if ((audioitem1 != null))
					{
						String CacheKey = audioitem1.getUri();
						if (activity.audioCacheService.isTracked(CacheKey))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(CacheKey);
							if (cacheItem.isCached() && !(autoSaveItems && Radio44635.isItemInUse(activity, CacheKey)))
							{
								activity.audioCacheService.setFlag(CacheKey, false);
								bDidStuff = true;
							}
						}
					}
				}

			}
		}
		// The flag is boxed because AsyncTask is used raw here.
		return new Boolean(bDidStuff);
	}

	RadioCacheSyncTask2()
	{
		activity = null;
	}
}
