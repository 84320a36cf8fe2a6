/*
 * Handles the result broadcasts of the cache saver service for the owning AudioCacheService,
 * acting only when the FILENAME extra equals savingFile. Each result (saved, cancelled or error)
 * is rebroadcast and clears the saving state. Each then starts any load that requestLoad deferred
 * in queuedLoad. A pending load therefore runs after the save ends, however it ends.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {

	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService s) {
		service = s;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev253178.app305041.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			String file = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.FILENAME");
			if (file != null && file.equals(service.savingFile)) {
				service.broadcastSaved(file);
				
				service.saving = false;
        		service.savingFile = "";
        		// Load fresh cache.
                if (service.queuedLoad != null && service.queuedLoad.length() > 0) {
                	service.loadCache(service.queuedLoad);
    				// Cleared here as well as inside loadCache, because loadCache returns early
    				// without clearing it when that file is already loading.
    				service.queuedLoad = "";
                }
			}
		}
		else if ("com.mivorio.dev253178.app305041.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			String file = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.FILENAME");
			if (file != null && file.equals(service.savingFile)) {
				service.broadcastCancelled(file);
				service.saving = false;
				service.savingFile = "";
				// Load fresh cache.
                if (service.queuedLoad != null && service.queuedLoad.length() > 0) {
                	service.loadCache(service.queuedLoad);
    				service.queuedLoad = "";
                }
			}
		}
		else if ("com.mivorio.dev253178.app305041.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			String file = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.FILENAME");
			if (file != null && file.equals(service.savingFile)) {
				service.broadcastError();
				service.saving = false;
				service.savingFile = "";
				// Load fresh cache.
                if (service.queuedLoad != null && service.queuedLoad.length() > 0) {
                	service.loadCache(service.queuedLoad);
    				service.queuedLoad = "";
                }
			}
		}
	}
	
}
