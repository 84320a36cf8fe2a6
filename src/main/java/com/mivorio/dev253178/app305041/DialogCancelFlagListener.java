/*
 * Clears the radio screen's showingTrackInfo flag whenever a dialog using this listener is
 * cancelled.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class DialogCancelFlagListener implements DialogInterface.OnCancelListener {
	
	final Radio44626 radio;
	
	DialogCancelFlagListener (Radio44626 radio) {
		this.radio = radio;
	}
	public final void onCancel(DialogInterface dialog) {
		radio.showingTrackInfo = false;
	}
}
