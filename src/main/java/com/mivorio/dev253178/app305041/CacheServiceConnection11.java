package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Service connection listener for the audio cache service
final class CacheServiceConnection11 implements ServiceConnection {
	final Radio44633 radio;

	CacheServiceConnection11(Radio44633 radio) {
		this.radio = radio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		ServiceBinder b = (ServiceBinder)binder;
		// The cast assumes the cache service returns a ServiceBinder.
		radio.audioCacheService = (AudioCacheService)b.getService();
		radio.hasPendingBind = true;

		// The file name carries this activity's class name, so Radio44634 loads a different file.
		radio.audioCacheService.requestLoad("Radio44633_cache.dat");
		Radio44633.getTag();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		radio.hasPendingBind = false;
		// A disconnect clears both the ready flag and the activity's cache service reference.
		radio.audioCacheService = null;
		Radio44633.getTag();
	}

}
