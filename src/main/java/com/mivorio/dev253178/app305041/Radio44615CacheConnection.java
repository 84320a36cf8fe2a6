/*
 * Tracks the cache service binding for Radio44615. On connect it takes the service from the
 * binder, sets cacheAvailable and asks the service to load this screen's cache file.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio44615CacheConnection implements ServiceConnection 
{
	final Radio44615 radio;
	
	Radio44615CacheConnection(Radio44615 self)
	{
		radio = self;
	}
	

	@Override public final void onServiceConnected(ComponentName className, IBinder binder) 
	{
		// The binder must be a ServiceBinder, or this cast throws.
		radio.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
		radio.cacheAvailable = true;
		radio.audioCacheService.requestLoad("Radio44615_cache.dat");
	}
	
	@Override public final void onServiceDisconnected(ComponentName className)
	{
		// audioCacheService keeps its last reference; only the flag changes here.
		radio.cacheAvailable = false;
	}	
}
