/*
 * Connects a Radio44629 activity to the audio cache service. On connect it stores the service
 * taken from the ServiceBinder, sets cacheBound and asks the service to load Radio44629_cache.dat.
 * On disconnect it clears cacheBound and the service reference.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class RadioV2CacheServiceConnection implements ServiceConnection {
    final Radio44629 radio;
    
    RadioV2CacheServiceConnection(Radio44629 r)
    {
        radio = r;
    }
    
    @SuppressWarnings("rawtypes")
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder whose getService returns an AudioCacheService; any
        // other type makes a cast throw ClassCastException.
        radio.audioCacheService = (com.mivorio.dev253178.app305041.AudioCacheService) ((com.mivorio.dev253178.app305041.ServiceBinder) service).getService();
        radio.cacheBound = true;
        // The load request is made after audioCacheService and cacheBound are set.
        radio.audioCacheService.requestLoad("Radio44629_cache.dat");
        Radio44629.getTag();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // cacheBound is cleared before the service reference is dropped.
        radio.cacheBound = false;
        radio.audioCacheService = null;
        Radio44629.getTag();
    }
}
