/*
 * Listens for SetRingtoneService's RINGTONE_SET and ERROR broadcasts for Radio44611, which
 * registers it in onStart and unregisters it in onStop; neither action changes any state here.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44611$SetRingtoneReceiver extends BroadcastReceiver {

    public Radio44611$SetRingtoneReceiver(final Radio44611 radio) {
        this.radio = radio;
    }

    final Radio44611 radio;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
