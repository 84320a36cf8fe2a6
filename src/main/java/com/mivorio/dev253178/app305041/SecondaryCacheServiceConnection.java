/*
 * Binds the activity to the audio cache service. On connect it stores the service, sets
 * restartPending and requests a load of Radio44639_cache.dat; on disconnect it clears both.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class SecondaryCacheServiceConnection implements ServiceConnection {
   final Radio44639 radio;

   SecondaryCacheServiceConnection(Radio44639 owner) {
      this.radio = owner;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder must be a ServiceBinder, or this cast throws.
      this.radio.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
      this.radio.restartPending = true;
      this.radio.audioCacheService.requestLoad("Radio44639_cache.dat");
   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
      this.radio.restartPending = false;
      this.radio.audioCacheService = null;
   }
}
