package com.mivorio.dev253178.app305041;

import android.content.Context;

/**
 * The listener the loader receiver sets on a map that AudioCacheLoader has just loaded: like
 * CacheChangeListener, each state change goes out as AudioCache.broadcast.STATUS_CHANGE through
 * the receiver's service.
 */
final class LoadListener implements CacheListener {
	private final AudioCacheService$AudioCacheLoaderReceiver receiver;

	LoadListener(AudioCacheService$AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onStatusChanged(String key, CacheState state) {
		receiver.service.broadcastStatus(key, state);
	}

	@Override
	public Context getContext() {
		return receiver.service;
	}
}
