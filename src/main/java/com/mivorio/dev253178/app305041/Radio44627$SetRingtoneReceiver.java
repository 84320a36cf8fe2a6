/*
 * Broadcast receiver the radio activity registers in onStart and unregisters in onStop for the
 * ringtone service's two result actions, told apart by exact comparison of the intent action.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44627$SetRingtoneReceiver extends BroadcastReceiver {
    final Radio44627 activity;
    
    public Radio44627$SetRingtoneReceiver(Radio44627 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET".equals(action)) {
        }
        else if ("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
