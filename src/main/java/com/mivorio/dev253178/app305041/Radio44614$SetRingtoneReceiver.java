/*
 * Receiver for the ringtone service's success and error broadcasts; both actions are matched, but
 * each branch is empty, so receiving them changes nothing.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44614$SetRingtoneReceiver extends BroadcastReceiver 
{ 
	final Radio44614 activity; 
	
	public Radio44614$SetRingtoneReceiver(Radio44614 activity) 
	{ 
		super(); 
		this.activity = activity; 
	} 
	
	@Override 
	public void onReceive(Context context, Intent intent) 
	{ 
		String action = intent.getAction(); 
		if ("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET".equals(action)) 
		{ 
		} else if ("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR".equals(action)) 
		{ 
		} 
	} 
};
