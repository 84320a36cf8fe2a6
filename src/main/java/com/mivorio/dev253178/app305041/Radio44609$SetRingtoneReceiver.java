/*
 * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts for the player activity;
 * onReceive compares the action against those names and changes nothing either way.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44609$SetRingtoneReceiver extends BroadcastReceiver {

    final Radio44609 activity;

    public Radio44609$SetRingtoneReceiver(Radio44609 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (!"com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev253178.app305041.SetRingtoneService.ERROR".equals(action);
        }
    }
}
