/*
 * Binds the activity to the audio cache service. On connect it stores the service, sets cacheBound
 * and asks it to load Radio44638_cache.dat; on disconnect it clears both.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PrimaryCacheServiceConnection implements ServiceConnection {
   final Radio44638 radio;

   PrimaryCacheServiceConnection(Radio44638 owner) {
      this.radio = owner;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder must be a ServiceBinder, or this cast throws.
      this.radio.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
      this.radio.cacheBound = true;
      this.radio.audioCacheService.requestLoad("Radio44638_cache.dat");
   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
      // The flag is cleared before the service reference.
      this.radio.cacheBound = false;
      this.radio.audioCacheService = null;
   }
}
