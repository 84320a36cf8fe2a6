/*
 * Handles the result broadcasts of the cache loader service for the owning AudioCacheService; each
 * action acts only when its FILENAME extra equals the service's loadingFile, so results for any
 * other file are ignored. On LOADED it replaces the service's cache with the parceled map, records
 * the file as queuedSave, attaches a LoadListener and rebroadcasts. On CANCELLED or ERROR it only
 * rebroadcasts. In all three cases it then clears the loading state.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService s) {
		service = s;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev253178.app305041.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			String file = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.FILENAME");
			if (file != null && file.equals(service.loadingFile)) {
				// Recording the loaded file as queuedSave means onDestroy, or a later requestLoad
				// for another file, writes this map back to the same file.
				service.queuedSave = file;
				service.cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev253178.app305041.extra.AUDIO_CACHE");
				// A pending load for this same file is now satisfied, so it is dropped.
				if (file.equals(service.queuedLoad)) {
					service.queuedLoad = "";
				}
				service.cache.setListener(new LoadListener(this));
				service.broadcastLoaded(file);
				
				service.loading = false;
        		service.loadingFile = "";
			}
		}
		else if ("com.mivorio.dev253178.app305041.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			String file = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.FILENAME");
			if (file != null && file.equals(service.loadingFile)) {
				service.broadcastCancelled(file);
				service.loading = false;
				service.loadingFile = "";
			}
		}
		else if ("com.mivorio.dev253178.app305041.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			String file = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.FILENAME");
			if (file != null && file.equals(service.loadingFile)) {
				service.broadcastError();
				service.loading = false;
				service.loadingFile = "";
			}
		}
	}

}
