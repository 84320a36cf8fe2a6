/*
 * Hands the bound AudioCacheService to Radio44613, sets serviceStarted and asks the service to
 * load the activity's own cache file. On disconnect only serviceStarted is cleared, and the
 * audioCacheService field keeps its last value.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection23 implements ServiceConnection {
    final Radio44613 radio;

    CacheServiceConnection23(Radio44613 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName component, IBinder service) {
        // The binder must be a ServiceBinder; any other type throws ClassCastException.
        this.radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.radio.serviceStarted = true;
        this.radio.audioCacheService.requestLoad("Radio44613_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName component) {
        // On disconnect the cache is disabled.
        this.radio.serviceStarted = false;
    }
}
