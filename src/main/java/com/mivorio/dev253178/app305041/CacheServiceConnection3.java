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
        radio.audioCacheService = (AudioCacheService) ((ServiceBinder)service).getService();
        radio.cacheBound = true;
        // Each activity class loads its own cache file name.
        radio.audioCacheService.requestLoad("Radio44457_cache.dat");
        Radio44457.access$4400();
    }

    /**
     * Only the bound flag is cleared here. The audioCacheService field keeps its last value.
     */
    public final void onServiceDisconnected(ComponentName name) {
        radio.cacheBound = false;
        Radio44457.access$6800(radio);
        Radio44457.access$4400();
    }        
}
