/*
 * Keeps audioCacheService and cacheBound on Radio44625 in step with the binding to the cache
 * service. Because the reference is nulled on disconnect, the refresh task's null check skips its
 * work until the next connection.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On connect it loads "Radio44625_cache.dat". On disconnect it clears cacheBound and the service
 * reference.
 */
final class Radio44625CacheServiceConnection implements ServiceConnection
{
	final Radio44625 radio;
	
	Radio44625CacheServiceConnection(Radio44625 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className, IBinder binder)
	{
		this.radio.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
		this.radio.cacheBound = true;
		// This call comes after the field is set, so each new connection asks the service for a
		// fresh load.
		this.radio.audioCacheService.requestLoad("Radio44625_cache.dat");
		
		Radio44625.getTag();
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName className)
	{
		this.radio.cacheBound = false;
		this.radio.audioCacheService = null;
		
		Radio44625.getTag();
	}
}
