/*
 * Binds the AudioCacheService to Radio44628. On connect it stores the service, sets ready and asks
 * the service to load a cache file. On disconnect it clears both.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection9 implements ServiceConnection
{
    final Radio44628 radio;
    
    CacheServiceConnection9(final Radio44628 radio44628) {
        this.radio = radio44628;
    }
    
    @Override
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        // The binder is cast to ServiceBinder, so a binder of any other type throws
        // ClassCastException here.
        this.radio.cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        this.radio.ready = true;
        // Runs after cacheService and ready are set, so anything reacting to the load finds them
        // in place.
        this.radio.cacheService.requestLoad("Radio44628_cache.dat");
        final Radio44628 radio = this.radio;
    }
    
    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
        // Disconnect clears ready first, then the service reference.
        this.radio.ready = false;
        this.radio.cacheService = null;
        final Radio44628 radio = this.radio;
    }
}
