/*
 * Matches the ringtone service's success and error broadcasts, but both branches are empty, so
 * neither outcome changes the activity.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class Radio44620$SetRingtoneReceiver extends BroadcastReceiver {
    final Radio44620 activity;

    public Radio44620$SetRingtoneReceiver(Radio44620 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Other actions never arrive, because onStart registers this receiver only for these two.
        if ("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
