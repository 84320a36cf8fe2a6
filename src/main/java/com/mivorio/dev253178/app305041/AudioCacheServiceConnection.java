/*
 * Binding callback for the cache service. On connect it stores the service on the radio, marks it
 * bound and asks it to load the cache file; on disconnect it clears both.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheServiceConnection implements ServiceConnection {
	/** The radio we are part of */
	final Radio44456 radio;

	AudioCacheServiceConnection(final Radio44456 owner) {
		radio = owner;
	}

	public final void onServiceConnected(final ComponentName name, final IBinder service) {
		radio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		radio.cacheBound = true;

		radio.cacheService.requestLoad("Radio44456_cache.dat");
		Radio44456.getTag();
	}

	public final void onServiceDisconnected(final ComponentName name) {
		// Cleared together with the reference, so code that tests either field stops using the
		// lost service.
		radio.cacheBound = false;
		radio.cacheService = null;
		Radio44456.getTag();
	}
}
