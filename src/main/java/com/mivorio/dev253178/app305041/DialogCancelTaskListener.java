/*
 * On dialog cancel, calls cancel(true) on radio.activeTask, resets the track-info state, hides
 * refresh progress and removes dialog 3; it does nothing when no task is set.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class DialogCancelTaskListener implements DialogInterface.OnCancelListener {

	final Radio44626 radio;
	
	DialogCancelTaskListener (Radio44626 radio) {
		this.radio = radio;
	}
	public final void onCancel(DialogInterface dialog) {
		if (radio.activeTask != null) {
			radio.activeTask.cancel(true);
			radio.resetTrackInfoState();
			radio.hideRefreshProgress();
			radio.removeDialog(3);
		}
	}
}
