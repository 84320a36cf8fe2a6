package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection44617 implements ServiceConnection
{
	CacheServiceConnection44617(Radio44617 radio)
	{
		this.radio = radio;
	}

	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		radio.serviceBound = true;
		// The cache state is requested from this file each time the service connects.
		radio.audioCacheService.requestLoad("Radio44617_cache.dat");
	}

	public final void onServiceDisconnected(ComponentName name)
	{
		// Runs when the connection is lost unexpectedly; serviceBound turns false before
		// the service reference is cleared.
		radio.serviceBound = false;
		radio.audioCacheService = null;
	}

	private final Radio44617 radio;
}
