/*
 * Stores the bound cache service on the activity and calls requestLoad with a fixed file name once
 * it connects.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {

	final Radio44643 radio;

	CacheServiceConnection(Radio44643 radio1) {
		radio = radio1;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder ibinder) {
		radio.audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder)
				.getService();
		radio.audioServiceBound = true;
		radio.audioCacheService
				.requestLoad("Radio44643_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentname) {
		radio.audioServiceBound = false;
		// The reference is dropped along with the bound flag, so null checks on audioCacheService
		// follow the lost connection.
		radio.audioCacheService = null;
	}
}
