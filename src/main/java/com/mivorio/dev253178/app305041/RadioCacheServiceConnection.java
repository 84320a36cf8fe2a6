/*
 * Tracks the cache service binding for Radio44619. On connect it stores the AudioCacheService
 * taken from the ServiceBinder, sets playbackFlag and asks the service to load
 * "Radio44619_cache.dat". On disconnect it clears the flag and the service field.
 */
package com.mivorio.dev253178.app305041;

final class RadioCacheServiceConnection implements
        android.content.ServiceConnection {
    final Radio44619 radio;

    public final void onServiceConnected(android.content.ComponentName className, android.os.IBinder service) {
        this.radio.audioCacheService = ((AudioCacheService) (((ServiceBinder) service).getService()));
        this.radio.playbackFlag = true;
        this.radio.audioCacheService.requestLoad("Radio44619_cache.dat");
    }

    public final void onServiceDisconnected(android.content.ComponentName className) {
        this.radio.playbackFlag = false;
        this.radio.audioCacheService = null;
    }

    RadioCacheServiceConnection(Radio44619 activity) {
        this.radio = activity;
    }
}
