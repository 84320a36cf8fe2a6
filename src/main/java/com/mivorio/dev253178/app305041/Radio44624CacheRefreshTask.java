/*
 * Reconciles the cache record of each tracked item in the Radio44624 playlist with current
 * connectivity, on a background thread, and also with the audio service's playback when that
 * service is bound. If any record changed, it then redraws the list. The radio field must be set
 * before execute, since doInBackground reads it without a null check. Without the audio service,
 * only cached flags are cleared. Cancellation is checked before each item.
 */
package com.mivorio.dev253178.app305041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Radio44624CacheRefreshTask extends AsyncTask
{
	Radio44624 radio;

	@Override
	protected final Object doInBackground(Object[] params)
	{
		boolean cacheUpdates = false;
		
		// With no playlist or no cache service there is nothing to reconcile, and the false result
		// makes onPostExecute skip the redraw.
		if (this.radio.playlist == null || this.radio.audioCacheService == null)
			return new Boolean(cacheUpdates);

		final boolean isWifi = ConnectivityUtil.isWifi(this.radio);
		final boolean isAutoDownload = ConnectivityUtil.canDownload(this.radio);

		if (this.radio.audioService != null)
		{
			// When the service is playing another playlist, current is AudioItem.empty().
			// isCurrent is only ever used together with playling, so in that case no row counts as
			// current.
			boolean playling = (this.radio.playlist.isSamePlaylist(this.radio.audioService.getPlaylist()));
			AudioItem current = playling ? this.radio.audioService.getCurrentItem() : AudioItem.empty();

			int count = this.radio.playlist.size();

			for (int i = 0; i < count && !isCancelled(); i++)
			{
				AudioItem item = this.radio.playlist.getItem(i);
				
				if (item == null)
					continue;

				String url = item.getUri();
				boolean isCurrent = AudioItem.isSame(item, current);

				if (this.radio.audioCacheService.isTracked(url))
				{
					CacheItem cacheItem = this.radio.audioCacheService.getItem(url);

					// The cached flag is kept only on Wi-Fi with the url's file in the cache.
					if (cacheItem.isCached() && !(isWifi && this.radio.isCached(url)))
					{
						this.radio.audioCacheService.setFlag(url, false);
						cacheUpdates = true;
					}

					CacheState state = cacheItem.getState();

					// Starting a download does not set cacheUpdates, so this branch alone never
					// triggers a redraw.
					if (isAutoDownload && (state == CacheState.QUEUED))
					{
						if (item.isCacheable() && !this.radio.audioCacheService.isDownloaded(item.getUri()))
						{
							this.radio.audioCacheService.download(item.getUri(), false, false);
						}
					}
					else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
							&& (!playling || !isCurrent))
					{
						// A PLAYING or STREAMING record drops to STOPPED once its item is no
						// longer current, e.g. the previous track after the service has moved on
						// to the next one.
						this.radio.audioCacheService.setStatus(url, CacheState.STOPPED);
						cacheUpdates = true;
					}
				}

				// This runs for untracked urls as well, and it rewrites the current item's state
				// on every pass. A playing or paused current item therefore always marks the pass
				// as changed; a stopped one is left as it is.
				if (playling && isCurrent)
				{
					if (this.radio.audioService.isPlaying())
					{
						if (this.radio.audioService.isStreaming())
						{
							this.radio.audioCacheService.setStatus(url, CacheState.STREAMING);
							cacheUpdates = true;
						}
						else
						{
							this.radio.audioCacheService.setStatus(url, CacheState.PLAYING);
							cacheUpdates = true;
						}
					}
					else if (this.radio.audioService.isPaused())
					{
						this.radio.audioCacheService.setStatus(url, CacheState.PAUSED);
						cacheUpdates = true;
					}
				}
			}
		}
		else
		{
			int count = this.radio.playlist.size();

			for (int i = 0; i < count && !isCancelled(); i++)
			{
				AudioItem item = this.radio.playlist.getItem(i);
				
				if (item == null)
					continue;
				
				String url = item.getUri();

				if (this.radio.audioCacheService.isTracked(url))
				{
					CacheItem cacheItem = this.radio.audioCacheService.getItem(url);

					if (cacheItem.isCached() && !(isWifi && this.radio.isCached(url)))
					{
						this.radio.audioCacheService.setFlag(url, false);
						cacheUpdates = true;
					}
				}
			}
		}

		return new Boolean(cacheUpdates);
	}
	
	@Override
	protected final void onCancelled()
	{
	}
	
	@Override
	protected final void onPostExecute(Object result)
	{
		Boolean cacheUpdates = (Boolean)result;
		
		// onPostExecute runs on the UI thread. A cancelled task, an unchanged pass or a missing
		// adapter all skip the redraw.
		if (!isCancelled() && cacheUpdates)
		{
			BaseAdapter PlaylistAdapter;
			if ((PlaylistAdapter = (BaseAdapter)this.radio.getListAdapter()) != null)
				PlaylistAdapter.notifyDataSetChanged();
		}
	}
}
