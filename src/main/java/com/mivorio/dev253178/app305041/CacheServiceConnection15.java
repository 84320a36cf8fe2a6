/*
 * Keeps Radio's cache service reference in step with the binding: on connect it stores the
 * service, sets cacheServiceBound and asks it to load the cache file; on disconnect it clears
 * both.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection15
    implements ServiceConnection {

	CacheServiceConnection15(Radio44642 radio)
	{
		Radio = radio;
	}
	
	public final void onServiceConnected(ComponentName componentName, IBinder service)
	{
		Radio.audioCacheService = (AudioCacheService)	((ServiceBinder) service)
							.getService();
		Radio.cacheServiceBound = true;
		Radio.audioCacheService.requestLoad("Radio44642_cache.dat");
	}

	public final void onServiceDisconnected(ComponentName componentName)
	{
		// The flag is cleared before the service reference.
		Radio.cacheServiceBound = false;
		Radio.audioCacheService = null;
	}

    final Radio44642 Radio;
}
