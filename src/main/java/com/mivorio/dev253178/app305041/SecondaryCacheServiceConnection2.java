/*
 * Binding callbacks for the audio cache service. On connect it stores the service on the activity,
 * marks it bound and asks it to load a fixed cache file.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection to the playlist caching service.
 *
 */
final class SecondaryCacheServiceConnection2 implements ServiceConnection {
    final Radio44641 activity;

    SecondaryCacheServiceConnection2(Radio44641 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder)service).getService();
        activity.cacheServiceBound = true;

        // The service is assigned before this call, so the load starts with the activity already
        // holding the reference.
        activity.audioCacheService.requestLoad("Radio44641_cache.dat");

        Radio44641.getTag();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Only the flag is cleared here; audioCacheService keeps its last value after the
        // disconnect.
        activity.cacheServiceBound = false;
        Radio44641.getTag();
    }
}
