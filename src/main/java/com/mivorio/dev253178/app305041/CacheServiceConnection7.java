package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Handles actions for connecting to background audio cache service */
final class CacheServiceConnection7 implements ServiceConnection
{

    /* Radio calling methods */
    Radio44620 radio;


    /** Creates new instance using specified Radio */
    CacheServiceConnection7(Radio44620 host)
    {
        radio = host;
    }


    // Gets reference to audio cache service when bound
    @Override
    public final void onServiceConnected(ComponentName comp, IBinder service)
    {
        radio.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
        // pendingFlag is set before the load request and cleared again on disconnect.
        radio.pendingFlag = true;
        // Cache state is read from this fixed file name.
        radio.cacheService.requestLoad("Radio44620_cache.dat");
        Radio44620.getTag();
    }

    // Set flag when service disconnects
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        radio.pendingFlag = false;
        radio.cacheService = null;
        Radio44620.getTag();
    }
}
