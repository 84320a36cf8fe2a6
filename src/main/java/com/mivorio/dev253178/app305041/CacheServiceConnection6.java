/*
 * Tracks the cache service binding for Radio44618. On connect it stores the bound
 * AudioCacheService, marks it active and asks it to load the "Radio44618_cache.dat" cache file. On
 * disconnect it clears both fields again.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection6 implements ServiceConnection {

	CacheServiceConnection6(Radio44618 activity) {
        this.radio = activity;
    }

	public final void onServiceConnected(ComponentName className, IBinder service) {
        // The binder must be a ServiceBinder whose service is an AudioCacheService; any other
        // binder fails the cast.
        this.radio.audioCacheService = ((AudioCacheService) (((ServiceBinder) service).getService()));
        this.radio.audioServiceActive = true;
        this.radio.audioCacheService.requestLoad("Radio44618_cache.dat");
    }

    public final void onServiceDisconnected(ComponentName className) {
        this.radio.audioServiceActive = false;
        this.radio.audioCacheService = null;
    }

    final Radio44618 radio;
}
