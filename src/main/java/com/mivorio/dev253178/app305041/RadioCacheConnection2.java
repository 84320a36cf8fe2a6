/*
 * Tracks the cache service binding for the radio screen. On connect it stores the service, sets
 * serviceReady and requests loading of "Radio44626_cache.dat". On disconnect it clears the flag
 * and the reference.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class RadioCacheConnection2 implements ServiceConnection {

	final Radio44626 radio;
	
	RadioCacheConnection2 (Radio44626 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		radio.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
		radio.serviceReady = true;
		radio.audioCacheService.requestLoad("Radio44626" + "_cache.dat");
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName name) {
		radio.serviceReady = false;
		radio.audioCacheService = null;
	}
}
