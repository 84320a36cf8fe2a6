/*
 * When its dialog is cancelled, cancels the activity's activeTask, allowing interruption. It then
 * saves position state, hides refresh progress and removes dialog 3; if there is no task it does
 * nothing.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class LoadCancelListener implements DialogInterface.OnCancelListener {
	final Radio44608 radio;
	
	LoadCancelListener(Radio44608 radio) { this.radio = radio; }
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		if (radio.activeTask != null) {
			radio.activeTask.cancel(true);
			radio.savePositionState();
			radio.hideRefreshProgress();
			radio.removeDialog(3);
		}
	}
}
