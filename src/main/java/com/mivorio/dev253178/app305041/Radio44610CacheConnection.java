package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Service connection callback for AudioCacheService.
 */
final class Radio44610CacheConnection implements ServiceConnection {
    final Radio44610 radio;

    Radio44610CacheConnection(Radio44610 radio) {
        this.radio = radio;
    }

    /**
     * The cache service is stored and marked available before the load request below.
     */
    public final void onServiceConnected(ComponentName name, IBinder service) {
        radio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        radio.cacheAvailable = true;

        // Load persisted cache data
        radio.cacheService.requestLoad("Radio44610_cache.dat");
    }

    public final void onServiceDisconnected(ComponentName name) {
        // The flag is cleared; the cacheService reference itself is kept.
        radio.cacheAvailable = false;
    }
}
