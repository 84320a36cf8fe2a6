/*
 * Listens for the ringtone service's success and error broadcasts for the activity and takes no
 * action on either; the activity passed to the constructor is only stored.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44610$SetRingtoneReceiver extends BroadcastReceiver {
	
	final Radio44610 activity;
	
	public Radio44610$SetRingtoneReceiver(final Radio44610 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Nothing to do once the ringtone is set
		} else if ("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR".equals(action)) {
			// Errors are not reported here
		}
    }
}
