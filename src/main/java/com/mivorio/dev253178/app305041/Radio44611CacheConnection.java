package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Service connection callback for AudioCacheService.
 */
final class Radio44611CacheConnection implements ServiceConnection {
    final Radio44611 radio;

    Radio44611CacheConnection(Radio44611 radio) {
        this.radio = radio;
    }

    /**
     * The cache service is stored and the flag set before the load request below.
     */
    public final void onServiceConnected(ComponentName name, IBinder service) {
        radio.audioCache = (AudioCacheService) ((ServiceBinder) service).getService();
        radio.autoRefresh = true;

        // Load persisted cache data
        radio.audioCache.requestLoad("Radio44611_cache.dat");
    }

    public final void onServiceDisconnected(ComponentName name) {
        // The flag is cleared; the audioCache reference itself is kept.
        radio.autoRefresh = false;
    }
}
