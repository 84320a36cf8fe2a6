package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheServiceConnection2 implements ServiceConnection 
{
	final Radio44614 radio;
	
	AudioCacheServiceConnection2(Radio44614 self)
	{
		radio = self;
	}
	

	@Override public final void onServiceConnected(ComponentName className, IBinder binder) 
	{
		radio.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
		radio.cacheServiceBound = true;
		// Each radio class loads its own cache file by name.
		radio.audioCacheService.requestLoad("Radio44614_cache.dat");
	}
	
	@Override public final void onServiceDisconnected(ComponentName className)
	{
		// audioCacheService keeps its last reference; only the flag changes here.
		radio.cacheServiceBound = false;
	}	
}
