package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
 * Broadcast receiver for ringtone service results
 */
public class Radio44622$SetRingtoneReceiver extends BroadcastReceiver {
   // Get parent
   final Radio44622 radio;

   // Constructor
   public Radio44622$SetRingtoneReceiver(Radio44622 r) {
      radio = r;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      // Get the action of the intent
      String action = intent.getAction();

      // Ringtone set or error - nothing further is done here
      if (!"com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET".equals(action)) {
         "com.mivorio.dev253178.app305041.SetRingtoneService.ERROR".equals(action);
      }
   }
}
