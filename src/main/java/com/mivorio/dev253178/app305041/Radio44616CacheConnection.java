/*
 * Tracks the cache service binding for Radio44616. On connect it stores the service taken from the
 * binder, sets cacheBound and requests a load of this screen's cache file.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio44616CacheConnection implements ServiceConnection 
{
	final Radio44616 radio;
	
	Radio44616CacheConnection(Radio44616 self)
	{
		radio = self;
	}
	

	@Override public final void onServiceConnected(ComponentName className, IBinder binder) 
	{
		// The binder must be a ServiceBinder, or the cast throws.
		radio.cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
		radio.cacheBound = true;
		radio.cacheService.requestLoad("Radio44616_cache.dat");
	}
	
	@Override public final void onServiceDisconnected(ComponentName className)
	{
		// cacheService keeps its last reference; only the flag changes here.
		radio.cacheBound = false;
	}	
}
