/*
 * Tracks the binding to the audio cache service. On connect it stores the service, sets
 * serviceRunning and asks the service to load Radio44621_cache.dat. On disconnect it clears both
 * the flag and the reference, so callers must null-check cacheService.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class RadioCacheConnection
    implements ServiceConnection
{

    @Override
    public final void onServiceConnected(ComponentName compname, IBinder ibinder)
    {
        radio.cacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        radio.serviceRunning = true;
        radio.cacheService.requestLoad("Radio44621_cache.dat");
        radio.getRepeatModeValue();
    }

    @Override
    public final void onServiceDisconnected(ComponentName compname)
    {
        radio.serviceRunning = false;
        radio.cacheService = null;
        radio.getRepeatModeValue();
    }

    final Radio44621 radio;

    RadioCacheConnection(Radio44621 radio44621)
    {
        radio = radio44621;
    }
}
