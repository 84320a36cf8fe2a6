/*
 * Binding callback that hands Radio44635 its AudioCacheService when the service connects and
 * clears cacheAvailable when it disconnects.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection12
	implements ServiceConnection
{
	final Radio44635 activity;

	CacheServiceConnection12(Radio44635 radio44635activity)
	{
		activity = radio44635activity;
	}

	@Override
	public final void onServiceConnected(final ComponentName className, final IBinder service)
	{
		// The binder must be a ServiceBinder; any other binder type makes this cast throw
		// ClassCastException.
		activity.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
		activity.cacheAvailable = true;
		// The file name is fixed per activity, so this activity asks for the cache state kept in
		// Radio44635_cache.dat.
		activity.audioCacheService.requestLoad("Radio44635_cache.dat");
		Radio44635.getPlaylistKey();
	}

	@Override
	public final void onServiceDisconnected(final ComponentName componentname)
	{
		activity.cacheAvailable = false;
		Radio44635.onCacheDisconnected(activity);
		Radio44635.getPlaylistKey();
	}
}
