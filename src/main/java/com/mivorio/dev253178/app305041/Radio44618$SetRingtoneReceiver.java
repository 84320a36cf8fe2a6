/*
 * Receiver the activity registers in onStart for the ringtone service's success and error
 * broadcasts; it matches both actions against the intent, but neither branch changes any state.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44618$SetRingtoneReceiver extends BroadcastReceiver {

	final Radio44618 activity;

	public Radio44618$SetRingtoneReceiver(Radio44618 radio) {
		super();
		activity = radio;
	}

	@Override
	public void onReceive(final Context arg0, final Intent arg1) {
		String action = arg1.getAction();
		
		if ("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR".equals(action)) {
		}
	}

}
