/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for Radio44625, which
 * registers it in onStart, unregisters it in onStop and is held in the radio field.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44625$SetRingtoneReceiver extends BroadcastReceiver {
	final Radio44625 radio;

	public Radio44625$SetRingtoneReceiver(Radio44625 radio) {
		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
