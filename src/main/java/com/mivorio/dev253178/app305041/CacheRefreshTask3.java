/*
 * Runs off the UI thread to bring the cache flags and statuses of the activity's playlist in line
 * with the cache and playback services. onPostExecute redraws the list only when doInBackground
 * reports a change. Without a playback service it only un-keeps cached files. With one it also
 * starts queued downloads on Wi-Fi, stops stale playing states and marks the current item.
 */
package com.mivorio.dev253178.app305041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask3 extends AsyncTask<Object,Object,Object>
{
	protected final Object doInBackground(Object[] argv)
	{
		// Any setFlag or setStatus call sets this; it is returned boxed to onPostExecute.
		boolean changed = false;
		if (radio.playlist != null && radio.cacheService != null)
		{
			// Connectivity is read once, so a change during the pass shows only on the next run.
			boolean mayDownload = ConnectivityUtil.isConnected(radio);
			boolean useWifi = ConnectivityUtil.isWifi(radio);
			if (radio.audioService == null)
			{
				int count = radio.playlist.size();
				for (int i=0;i<count;i++)
				{
					// Once cancelled, the remaining items are skipped but the loop still counts to
					// the end; the second branch stops at once.
					if (!isCancelled())
					{
						AudioItem item = radio.playlist.getItem(i);
						if (item != null)
						{
							String id = item.getUri();
							if (radio.cacheService.isTracked(id))
							{
								CacheItem ci = radio.cacheService.getItem(id);
								// A cached item with a file is un-kept unless a connection exists
								// and isTrackCached keeps it.
								if (ci.isCached() && !(mayDownload && radio.isTrackCached(id)))
								{
									radio.cacheService.setFlag(id,false);
									changed = true;
								}
							}
						}
					}
				}
			}
			else
			{
				// When the playlists differ, AudioItem.empty() is compared, and the current-item
				// block below also requires isCurrentPlaylist, so no playing state is written.
				boolean isCurrentPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
				AudioItem currentItem;
				if (isCurrentPlaylist)
					currentItem = radio.audioService.getCurrentItem();
				else
					currentItem = AudioItem.empty();

				int count = radio.playlist.size();
				for (int i=0; i<count && !isCancelled(); i++)
				{
					AudioItem item = radio.playlist.getItem(i);
					if (item != null)
					{
						String id = item.getUri();
						boolean isCurrent = AudioItem.isSame(item, currentItem);

						if (radio.cacheService.isTracked(id))
						{
							CacheItem ci = radio.cacheService.getItem(id);
							if (ci.isCached() && !(mayDownload && radio.isTrackCached(id)))
							{
								radio.cacheService.setFlag(id,false);
								changed = true;
							}

							CacheState state = ci.getState();
							// Downloads start only on Wi-Fi, for cacheable items not yet
							// downloaded.
							if (useWifi && state == CacheState.QUEUED)
							{
								if (item.isCacheable() && !radio.cacheService.isDownloaded(item.getUri()))
									radio.cacheService.download(item.getUri(),false,false);
							}
							else if (state == CacheState.PLAYING || state == CacheState.STREAMING)
							{
								// PLAYING or STREAMING on any item other than the current one
								// becomes STOPPED; the current item is then rewritten below.
								if (!isCurrentPlaylist || !isCurrent)
								{
									radio.cacheService.setStatus(id,CacheState.STOPPED);
									changed = true;
								}
							}
						}
						if (isCurrentPlaylist && isCurrent)
						{
							// The current item becomes STREAMING or PLAYING while playing, or
							// PAUSED; in any other service state it is left untouched.
							if (radio.audioService.isPlaying())
							{
								if (radio.audioService.isStreaming())
								{
									radio.cacheService.setStatus(id,CacheState.STREAMING);
									changed = true;
								}
								else
								{
									radio.cacheService.setStatus(id,CacheState.PLAYING);
									changed = true;
								}
							}
							else if (radio.audioService.isPaused())
							{
								radio.cacheService.setStatus(id,CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			}
		}
		return new Boolean(changed);
	}

	protected final void onCancelled()
	{
	}

	protected final void onPostExecute(Object result)
	{
		Boolean changed = (Boolean) result;
		// A cancelled task's result is dropped, and onCancelled is empty, so cancellation changes
		// no UI.
		if(!isCancelled())
		{
			if (changed)
			{
				BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
				if (null != adapter)
					adapter.notifyDataSetChanged();
			}
		}
	}

	Radio44616 radio;
}
