/*
 * Tracks the cache service binding for the radio screen. On connect it stores the service, sets
 * audioReady and requests loading of "Radio44627_cache.dat". On disconnect it clears the flag and
 * the reference.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AltRadioCacheConnection2 implements ServiceConnection {

	final Radio44627 radio;
	
	AltRadioCacheConnection2 (Radio44627 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		radio.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
		radio.audioReady = true;
		radio.audioCacheService.requestLoad("Radio44627" + "_cache.dat");
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName name) {
		radio.audioReady = false;
		radio.audioCacheService = null;
	}
}
