/*
 * Tracks Radio44457's binding to the cache service. Connecting takes the service from the binder,
 * sets cacheBound and requests a load of the named cache file; disconnecting clears the flag and
 * updates the now-playing display.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection3 implements ServiceConnection {
    final Radio44457 radio;
    
    CacheServiceConnection3(Radio44457 radio) {
        this.radio = radio;
    }

    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder whose service is an AudioCacheService; otherwise the
        // casts throw ClassCastException.
        radio.cacheService = (AudioCacheService) ((ServiceBinder)service).getService();
        radio.cacheBound = true;
        // The load is requested only after both the field and the flag are set.
        radio.cacheService.requestLoad("Radio44457_cache.dat");
        Radio44457.getTag();
    }

    /**
     * Only the bound flag is cleared here. The cacheService field keeps its last value.
     */
    public final void onServiceDisconnected(ComponentName name) {
        radio.cacheBound = false;
        radio.updateNowPlaying();
        Radio44457.getTag();
    }        
}
