/*
 * Connects Radio44612 to its AudioCacheService. On connect it stores the service, sets
 * cacheEnabled and requests the activity's cache file. On disconnect it clears cacheEnabled and
 * resets the cache flags through the activity.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection5 implements ServiceConnection {
    final Radio44612 radio;

    CacheServiceConnection5(Radio44612 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName component, IBinder service) {
        this.radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.radio.cacheEnabled = true;
        this.radio.audioCacheService.requestLoad("Radio44612_cache.dat");
        // getCurrentMode is called only for its effect; its result is not kept.
        Radio44612.getCurrentMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName component) {
        this.radio.cacheEnabled = false;
        Radio44612.resetCacheFlags(this.radio);
        Radio44612.getCurrentMode();
    }
}
