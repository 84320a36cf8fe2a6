/*
 * On cancel of its dialog, stops Radio44614's running info task with interruption, clears it and
 * removes dialog 3; without a task the cancel does nothing more.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class ProgressCancelListener2 implements DialogInterface.OnCancelListener {
	final Radio44614 radio;
	

	ProgressCancelListener2(Radio44614 self)
	{
		radio = self;
	}
	

	@Override public final void onCancel(DialogInterface dialog)
	{
		if (radio.infoTask != null) {
			radio.infoTask.cancel(true);
        	radio.clearInfoTask();
        	radio.removeDialog(3);
		}
	}	
}
