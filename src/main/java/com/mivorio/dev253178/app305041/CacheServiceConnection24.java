/*
 * Links the activity to its AudioCacheService. On connect it stores the service, sets cacheBound
 * and asks the service to load this activity's cache file. On disconnect it clears both the flag
 * and the reference.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection24 implements ServiceConnection
{
  final Radio44624 radio;

  CacheServiceConnection24(final Radio44624 activity)
  {
    radio = activity;
  }

  @Override
  public final void onServiceConnected(final ComponentName componentName,
      final IBinder binder)
  {
    radio.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
    radio.cacheBound = true;
    // This call relies on the service field assigned just above, and the file name is fixed for
    // this activity.
    radio.audioCacheService.requestLoad("Radio44624_cache.dat");
    Radio44624.getTag();
  }

  @Override
  public final void onServiceDisconnected(final ComponentName componentName)
  {
    radio.cacheBound = false;
    radio.audioCacheService = null;
    Radio44624.getTag();
  }
}
