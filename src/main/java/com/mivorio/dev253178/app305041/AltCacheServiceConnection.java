package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Service connection listener for the audio cache service
final class AltCacheServiceConnection implements ServiceConnection {
	final Radio44634 radio;

	AltCacheServiceConnection(Radio44634 radio) {
		this.radio = radio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		ServiceBinder b = (ServiceBinder)binder;
		// The cast assumes the cache service returns a ServiceBinder.
		radio.audioCacheService = (AudioCacheService)b.getService();
		radio.cacheReady = true;

		// The file name carries this activity's class name, so Radio44633 loads a different file.
		radio.audioCacheService.requestLoad("Radio44634_cache.dat");
		Radio44634.getTag();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		radio.cacheReady = false;
		// A disconnect clears both the ready flag and the activity's cache service reference.
		radio.audioCacheService = null;
		Radio44634.getTag();
	}

}
