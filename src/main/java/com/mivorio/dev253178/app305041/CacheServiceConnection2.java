/*
 * On connection, stores the bound cache service on the parent activity, sets cacheServiceBound and
 * asks the service to load this activity's cache file. On disconnect, only the flag is cleared.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2 implements ServiceConnection
{
   CacheServiceConnection2(Radio44644 parent)
   {
      _this = parent;
   }

   @Override
   public final void onServiceConnected(ComponentName className, IBinder service)
   {
      ServiceBinder binder = (ServiceBinder) service;
      _this.audioCacheService = (AudioCacheService)binder.getService();
      _this.cacheServiceBound = true;
      // The service field is set before this call, so the parent already holds the service when
      // loading is requested.
      _this.audioCacheService.requestLoad("Radio44644_cache.dat");
      Radio44644.getTag();
   }

   @Override
   public final void onServiceDisconnected(ComponentName className)
   {
      // The audioCacheService reference is kept after a disconnect. Only the flag changes.
      _this.cacheServiceBound = false;
      Radio44644.getTag();
   }

   final Radio44644 _this;
}
