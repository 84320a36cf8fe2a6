/*
 * When the dialog is cancelled, clears the Radio44632 screen's showingTrackInfo flag, so the
 * screen stops treating track info as shown.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class CancelDismissAltListener implements DialogInterface.OnCancelListener {
	final Radio44632 radio;
	
	CancelDismissAltListener(Radio44632 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		radio.showingTrackInfo = false;
	}
}
