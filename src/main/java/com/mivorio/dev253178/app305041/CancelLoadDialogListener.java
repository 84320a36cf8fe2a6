/*
 * If a track-info task is pending, a cancel stops it with interruption, clears the stored track
 * fields and removes dialog 3.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class CancelLoadDialogListener implements DialogInterface.OnCancelListener {
	final Radio44633 radio;

	CancelLoadDialogListener(Radio44633 radio) {
		this.radio = radio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Cancel loading track info
		if (radio.trackInfoTask != null) {
			radio.trackInfoTask.cancel(true);
			radio.clearTrackInfo();
			radio.removeDialog(3);
		}

	}

}
