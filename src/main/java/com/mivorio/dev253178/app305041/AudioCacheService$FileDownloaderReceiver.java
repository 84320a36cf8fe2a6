/*
 * Turns FileDownloader broadcasts into cache updates and AudioCache broadcasts for the owning
 * AudioCacheService, keyed by the source URI in FROM_URI. URIs that are empty or not tracked in
 * the service's cache map are ignored. DOWNLOADING sets the status and rebroadcasts with the
 * destination path. DOWNLOADED sets the item's flag and status and forwards the autoplay choice.
 * CANCELLED and ERROR only set the status, and ERROR also rebroadcasts the error.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;
	
	public AudioCacheService$FileDownloaderReceiver(AudioCacheService s) {
		service = s;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev253178.app305041.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			String oldFilePath = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.FROM_URI");
			if (oldFilePath != null && oldFilePath.length() > 0) {
            	// This return leaves onReceive entirely; untracked URIs change no status and
            	// produce no broadcast.
            	if (!service.cache.isTracked(oldFilePath)) { // Check if we have the path in our cache map.
            		return;
            	}
				String newFilePath = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.TO_PATH");
				service.cache.setStatus(oldFilePath, CacheState.DOWNLOADING);
				service.broadcastDownloading(oldFilePath, newFilePath);
			}
		}
		
		// This chain is a separate if from the DOWNLOADING check above, so it is tested for every
		// intent; each action string matches at most one branch.
		if ("com.mivorio.dev253178.app305041.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			String oldFilePath = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.FROM_URI");
			if (oldFilePath != null && oldFilePath.length() > 0) {
            	if (!service.cache.isTracked(oldFilePath)) { // Check if we have the path in our cache map.
            		return;
            	}
				String newFilePath = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.TO_PATH");
				// This is the flag that deleteItem resets with setFlag(path, false) when the
				// downloaded file is gone.
				service.cache.setFlag(oldFilePath, true);
				service.cache.setStatus(oldFilePath, CacheState.DOWNLOADED);
				// A missing AUTOPLAY extra counts as false.
				boolean autoplay = intent.getBooleanExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", false);
				service.sendDownloaded(oldFilePath, newFilePath, autoplay);
			}
		}
		else if ("com.mivorio.dev253178.app305041.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String filePath = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.FROM_URI");
			if (filePath != null && filePath.length() > 0) {
            	if (!service.cache.isTracked(filePath)) { // Check if we have the path in our cache map.
            		return;
            	}
            	service.cache.setStatus(filePath, CacheState.CANCELLED);
			}
		}
		else if ("com.mivorio.dev253178.app305041.FileDownloader.broadcast.ERROR".equals(action)) {
			String filePath = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.FROM_URI");
			if (filePath != null && filePath.length() > 0) {
            	if (!service.cache.isTracked(filePath)) { // Check if we have the path in our cache map.
            		return;
            	}
            	service.cache.setStatus(filePath, CacheState.ERROR);
				String error = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE");
				// A missing or empty message falls back to the no-argument broadcastError, whose
				// FILE extra is empty, so listeners do not learn which URI failed.
				if (error != null && error.length() > 0) {
					service.broadcastError(filePath, error);
				}
				else {
					service.broadcastError();
				}
			}
		}
	}
	
}
