/*
 * Connects the Radio44632 screen to the audio cache service. On connect it stores the service,
 * marks it ready and asks it to load the screen's cache file. On disconnect it clears both.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection10 implements ServiceConnection {
	final Radio44632 radio;
	
	CacheServiceConnection10(Radio44632 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		// The cast fails with ClassCastException if the binder is not a ServiceBinder.
		radio.audioCacheService = (AudioCacheService)(((ServiceBinder)binder).getService());
		radio.audioCacheReady = true;
		// The call goes through the field assigned above, so the field has to be set first.
		radio.audioCacheService.requestLoad("Radio44632_cache.dat");
		Radio44632.getTag();
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Losing the service clears the ready flag and the service reference.
		radio.audioCacheReady = false;
		radio.audioCacheService = null;
		Radio44632.getTag();
	}
}
