/*
 * Binding callback that gives Radio44636 its AudioCacheService on connect and sets serviceStarted;
 * on disconnect it undoes both.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class RadioCacheServiceConnection2
	implements ServiceConnection
{
	final Radio44636 activity;

	RadioCacheServiceConnection2(final Radio44636 radio44636activity)
	{
		activity = radio44636activity;
	}

	@Override
	public final void onServiceConnected(final ComponentName className, final IBinder service)
	{
		// The binder must be a ServiceBinder; any other type makes this cast throw
		// ClassCastException.
		activity.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
		activity.serviceStarted = true;
		// The file name is fixed per activity, so Radio44636 asks for the cache state kept in
		// Radio44636_cache.dat.
		activity.audioCacheService.requestLoad("Radio44636_cache.dat");
		Radio44636.getTag();
	}

	@Override
	public final void onServiceDisconnected(final ComponentName componentname)
	{
		// The flag is cleared here, and so is the audioCacheService reference.
		activity.serviceStarted = false;
		activity.audioCacheService = null;
		Radio44636.getTag();
	}
}
