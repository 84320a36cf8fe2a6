/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the radio screen, which
 * registers it in onStart and unregisters it in onStop; neither action changes the screen.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44628$SetRingtoneReceiver extends BroadcastReceiver {
 	final Radio44628 activity;
 			
 	public Radio44628$SetRingtoneReceiver(Radio44628 act) {
 		super();
 		this.activity = act;
 	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if (! "com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.mivorio.dev253178.app305041.SetRingtoneService.ERROR".equals(action);
		}
    }
}
