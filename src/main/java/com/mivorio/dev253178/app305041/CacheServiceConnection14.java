/*
 * Binding callbacks for the audio cache service. On connect it stores the service and the bound
 * flag on the activity, then asks the service to load a named cache file. On disconnect it clears
 * both.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection to the playlist caching service.
 *
 */
final class CacheServiceConnection14 implements ServiceConnection {
    final Radio44640 activity;

    CacheServiceConnection14(Radio44640 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // This cast throws ClassCastException unless the binder's service is an AudioCacheService.
        activity.cacheService = (AudioCacheService) ((ServiceBinder)service).getService();
        activity.cacheServiceBound = true;

        // The load request runs only after cacheService is assigned on the activity.
        activity.cacheService.requestLoad("Radio44640_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Clears the flag, then drops the cacheService reference.
        activity.cacheServiceBound = false;
        activity.cacheService = null;
    }
}
