/*
 * Binds Radio44608 to the audio cache service. On connect it stores the service, marks it bound
 * and asks it to load the named cache file. On disconnect it clears the flag and refreshes the
 * playback UI.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection22 implements ServiceConnection {
    final Radio44608 radio;
    
    CacheServiceConnection22(Radio44608 radio) {
        this.radio = radio;
    }

    public final void onServiceConnected(ComponentName name, IBinder service) {
        radio.audioCacheService = (AudioCacheService) ((ServiceBinder)service).getService();
        radio.cacheBound = true;
        radio.audioCacheService.requestLoad("Radio44608_cache.dat");
        Radio44608.getTag();
    }

    public final void onServiceDisconnected(ComponentName name) {
        // audioCacheService keeps its last value; only cacheBound tells callers that the binding
        // is gone.
        radio.cacheBound = false;
        radio.refreshPlaybackUi();
        Radio44608.getTag();
    }        
}
