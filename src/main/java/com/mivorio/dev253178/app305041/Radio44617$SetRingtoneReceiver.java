/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts; the activity registers it in
 * onStart and unregisters it in onStop. onReceive only compares the action with those names and
 * leaves the activity's state unchanged.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the set ringtone service.
 */
public class Radio44617$SetRingtoneReceiver extends BroadcastReceiver {
    final Radio44617 activity;

    public Radio44617$SetRingtoneReceiver(final Radio44617 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        if (!"com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            "com.mivorio.dev253178.app305041.SetRingtoneService.ERROR".equals(intentAction);
        }
    }
}
