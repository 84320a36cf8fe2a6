/*
 * Tracks the audio cache service for a Radio44630 activity. Connecting stores the service from the
 * ServiceBinder, sets hasCache and requests a load of Radio44630_cache.dat. Disconnecting clears
 * hasCache and the reference.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class RadioV3CacheServiceConnection implements ServiceConnection {
    final Radio44630 radio;
    
    RadioV3CacheServiceConnection(Radio44630 r)
    {
        radio = r;
    }
    
    @SuppressWarnings("rawtypes")
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The casts need a ServiceBinder whose getService yields an AudioCacheService, or
        // ClassCastException is thrown.
        radio.audioCacheService = (com.mivorio.dev253178.app305041.AudioCacheService) ((com.mivorio.dev253178.app305041.ServiceBinder) service).getService();
        radio.hasCache = true;
        // The load is requested only after audioCacheService and hasCache are set.
        radio.audioCacheService.requestLoad("Radio44630_cache.dat");
        Radio44630.getTag();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // hasCache is cleared before the service reference is dropped.
        radio.hasCache = false;
        radio.audioCacheService = null;
        Radio44630.getTag();
    }
}
