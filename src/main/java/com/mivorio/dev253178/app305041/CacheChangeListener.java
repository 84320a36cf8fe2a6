package com.mivorio.dev253178.app305041;

import android.content.Context;

/**
 * The listener AudioCacheService sets on the map it creates: each state change of an entry goes
 * out as AudioCache.broadcast.STATUS_CHANGE (extras STATUS, FILE = the track's URI).
 */
final class CacheChangeListener implements CacheListener {
	private final AudioCacheService service;

	CacheChangeListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String key, CacheState state) {
		service.broadcastStatus(key, state);
	}

	@Override
	public Context getContext() {
		return service;
	}
}
