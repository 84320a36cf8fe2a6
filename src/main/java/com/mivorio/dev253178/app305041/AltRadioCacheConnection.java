/*
 * Tracks the binding to the audio cache service. On connect it stores the service, sets cacheBound
 * and asks the service to load Radio44622_cache.dat. On disconnect it clears both the flag and the
 * reference, so callers must null-check audioCacheService.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AltRadioCacheConnection
    implements ServiceConnection
{

    @Override
    public final void onServiceConnected(ComponentName compname, IBinder ibinder)
    {
        radio.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        radio.cacheBound = true;
        radio.audioCacheService.requestLoad("Radio44622_cache.dat");
        radio.getRepeatModeValue();
    }

    @Override
    public final void onServiceDisconnected(ComponentName compname)
    {
        radio.cacheBound = false;
        radio.audioCacheService = null;
        radio.getRepeatModeValue();
    }

    final Radio44622 radio;

    AltRadioCacheConnection(Radio44622 radio44622)
    {
        radio = radio44622;
    }
}
