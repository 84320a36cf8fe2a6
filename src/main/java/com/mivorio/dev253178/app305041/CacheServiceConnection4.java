/*
 * Stores the cache service on connect, marks it bound and asks it to load its cache file. On
 * disconnect it clears the bound flag and refreshes the playback UI.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection4 implements ServiceConnection {
	final Radio44609 radio;
	
	CacheServiceConnection4(Radio44609 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className, IBinder binder) {
		radio.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
		radio.cacheBound = true;
		// The load request goes out only after audioCacheService and cacheBound are set, so the
		// activity already sees a bound service.
		radio.audioCacheService.requestLoad("Radio44609_cache.dat");
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName className) {
		radio.cacheBound = false;
		radio.refreshPlaybackUi();
	}
}
