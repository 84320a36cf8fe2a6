package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

//Class that receives the cache service
final class CacheServiceConnection13 implements ServiceConnection {
	final Radio44637 activity;

	CacheServiceConnection13(Radio44637 activity) {
		this.activity = activity;
	}

    public final void onServiceConnected(ComponentName className, IBinder service) {
    	
    	// Get the AudioCacheService
        activity.audioCacheService = (AudioCacheService)((ServiceBinder) service).getService();
        
        // Load the cache
        activity.cacheServiceConnected = true;
        // The load is only requested here, not awaited; cacheServiceConnected is set just before it
        // and cleared on disconnect.
        activity.audioCacheService.requestLoad("Radio44637_cache.dat");
    }
    
    public final void onServiceDisconnected(ComponentName className) {
    	
        //Release the service
    	activity.cacheServiceConnected = false;
    	// The flag is cleared before the service is released.
    	activity.audioCacheService = null;
	}
}
