/*
 * On dialog cancel, a pending info load task is cancelled with interruption allowed, cleared
 * through clearInfoTask, and dialog 3 removed; otherwise nothing happens.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class CancelTaskListener implements DialogInterface.OnCancelListener {

	final Radio44643 radio;

	CancelTaskListener(Radio44643 radio1) {
		radio = radio1;
	}

	@Override
	public final void onCancel(DialogInterface dialoginterface) {
		if (radio.infoLoadTask != null) {
			radio.infoLoadTask.cancel(true);
			radio.clearInfoTask();
			radio.removeDialog(3);
		}
	}
}
