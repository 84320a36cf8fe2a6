/*
 * On connection, stores the bound cache service on the parent activity, sets serviceActive and
 * asks the service to load this activity's cache file. On disconnect, only the flag is cleared.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionAlt implements ServiceConnection
{
   CacheServiceConnectionAlt(Radio44645 parent)
   {
      radio = parent;
   }

   @Override
   public final void onServiceConnected(ComponentName className, IBinder service)
   {
      ServiceBinder binder = (ServiceBinder)service;
      radio.audioCacheService = (AudioCacheService)binder.getService();
      radio.serviceActive = true;
      // The service field is set before this call, so the parent already holds the service when
      // loading is requested.
      radio.audioCacheService.requestLoad("Radio44645_cache.dat");
      Radio44645.getTag();
   }

   @Override
   public final void onServiceDisconnected(ComponentName className)
   {
      // The audioCacheService reference is kept after a disconnect. Only the flag changes.
      radio.serviceActive = false;
      Radio44645.getTag();
   }

   final Radio44645 radio;
}
