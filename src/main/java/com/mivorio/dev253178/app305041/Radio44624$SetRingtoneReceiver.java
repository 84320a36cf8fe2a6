/*
 * Listens for the ringtone service's success and error broadcasts on behalf of Radio44624; both
 * actions are matched, but nothing is done for either, so receiving one changes no state.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44624$SetRingtoneReceiver extends BroadcastReceiver {

    final Radio44624 activity;

    public Radio44624$SetRingtoneReceiver(Radio44624 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
