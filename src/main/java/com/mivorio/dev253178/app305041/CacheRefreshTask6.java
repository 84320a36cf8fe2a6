package com.mivorio.dev253178.app305041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

//Task that grooms the cache.
final class CacheRefreshTask6 extends AsyncTask<Object, Integer, Boolean> {
	/**
	 * Must be set before execute(); doInBackground dereferences it without a null check.
	 */
	Radio44636 activity;
	
	/**
	 * Returns true when an entry was removed or its state set, so onPostExecute knows to refresh
	 * the list; starting a download alone does not count.
	 */
	@Override
	protected final Boolean doInBackground(Object... params) {
		
		boolean changed = false;
		
		//Make sure we have the stuff to work with
		if ( (activity.playlist == null) || (activity.audioCacheService == null) )
			return new Boolean(changed);
		
		//Determine what the current network state is.
		boolean hasNetwork = ConnectivityUtil.isConnected(activity);
		boolean wifiOk = ConnectivityUtil.isWifi(activity);
		
		if (activity.audioService != null)
		{
			// Items count as playing only when the service holds this same playlist; otherwise
			// they are compared with AudioItem.empty().
			boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
			AudioItem playingItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

			 // Act on all items
	        int totalItems = activity.playlist.size();
	        // Cancellation is checked once per item, so a cancelled run stops between items.
	        for (int index = 0; (index < totalItems) && !isCancelled(); ++index)
	        {
	        	AudioItem item = activity.playlist.getItem(index);
	        	if (item == null)
	        		continue;
	        	String documentId = item.getUri();
	        	boolean isPlayingItem = AudioItem.isSame(item, playingItem);

	        	//Take action based on the cache state.
	        	if (activity.audioCacheService.isTracked(documentId)) 
	        	{
	        		CacheItem cacheItem = activity.audioCacheService.getItem(documentId);
	        		
	        		//Remove cached entries unless their file is there while online.
	        		if (cacheItem.isCached())
	        		{
	        			// A cached entry with its file survives only while the network is up;
	        			// offline, such entries are removed too.
	        			if (!hasNetwork || !activity.isCached(documentId))
	        			{
	        				//Kill the file in the cache
	        				activity.audioCacheService.deleteItem(documentId);
	        				changed = true;
	        			}
	        		}
	        		
	        		//If we're on WiFi, then download anything queued.
	        		CacheState currentState = cacheItem.getState();
	        		// cacheItem was fetched before any removal above, so its state may still be
	        		// acted on in the same pass.
	        		if (wifiOk && (currentState == CacheState.QUEUED))
	        		{
	        			//Only cacheable items that aren't finished
	        			if (item.isCacheable() && !activity.audioCacheService.isDownloaded(documentId))
	        			{
	        				//Download the queued item
	        				activity.audioCacheService.download(documentId, false, false);
	        			}
	        		}
	        		else if ( (currentState == CacheState.PLAYING) || (currentState == CacheState.STREAMING) )
	        		{
	        			//Check if something isn't actually currently playing.
	        			if (!isPlayingPlaylist || !isPlayingItem)
	        			{
	        				//Forcibly change stale items to stopped
	        				activity.audioCacheService.setStatus(documentId, CacheState.STOPPED);
	        				changed = true;
	        			}
	        		}
	        	}
	        	
	        	//Check playback state
	        	if (isPlayingPlaylist && isPlayingItem)
	        	{
	        		// Runs whether or not the item is cached; neither playing nor paused leaves
	        		// the stored state as it was.
	        		if (activity.audioService.isPlaying())
	        		{
	        			if (activity.audioService.isStreaming())
	        			{
	        				activity.audioCacheService.setStatus(documentId, CacheState.STREAMING);
	        				changed = true;
	        			}
	        			else
	        			{
	        				activity.audioCacheService.setStatus(documentId, CacheState.PLAYING);
	        				changed = true;
	        			}
	        		}
	        		else if (activity.audioService.isPaused())
	        		{
	        			activity.audioCacheService.setStatus(documentId, CacheState.PAUSED);
	        			changed = true;
	        		}
	        	}
	        }
		}
		else
		{
	        // Act on all items
	        int totalItems = activity.playlist.size();
	        // Without an audio service only expiry is handled: no downloads start and no states
	        // change.
	        for (int index = 0; (index < totalItems) && !isCancelled(); ++index)
	        {
	        	AudioItem item = activity.playlist.getItem(index);
	        	if (item == null)
	        		continue;
	        	String documentId = item.getUri();
	        	
	        	//Take action based on the cache state.
	        	if (activity.audioCacheService.isTracked(documentId)) 
	        	{
	        		CacheItem cacheItem = activity.audioCacheService.getItem(documentId);
	        		
	        		//Remove cached entries unless their file is there while online.
	        		if (cacheItem.isCached())
	        		{
	        			if (!hasNetwork || !activity.isCached(documentId))
	        			{
	        				//Kill the file in the cache
	        				activity.audioCacheService.deleteItem(documentId);
	        				changed = true;
	        			}
	        		}
	        	}
	        }
		}
        
		return new Boolean(changed);
	}

	@Override
	protected void onCancelled() {
        //Nothing to do on cancel.
	}
	
    @Override
    protected void onPostExecute(Boolean result)
    {
        //If this task has been cancelled, then don't do anything
        if (isCancelled())
        	return;
        
        //Update the UI
        if (result.booleanValue())
        {
		    // Assumes the list adapter is a BaseAdapter; any other type would throw
		    // ClassCastException.
		    BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
		    if (adapter != null)
		    	adapter.notifyDataSetChanged();
        }
    }
}
