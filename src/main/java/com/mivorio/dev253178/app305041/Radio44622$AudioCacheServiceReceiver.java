package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
 * Broadcast receiver for audio cache service notifications
 */
public class Radio44622$AudioCacheServiceReceiver extends BroadcastReceiver {
   // Get parent
   Radio44622 radio;

   @Override
   public void onReceive(Context context, Intent intent) {
      // Nothing further is done here
      final Radio44622 listener = radio;
   }
}
