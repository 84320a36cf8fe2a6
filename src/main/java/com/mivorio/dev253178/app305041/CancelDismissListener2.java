/*
 * When the dialog is cancelled, clears the Radio44630 screen's showingTrackInfo flag, so the
 * screen stops treating track info as shown.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class CancelDismissListener2 implements DialogInterface.OnCancelListener {
	final Radio44630 radio;
	
	CancelDismissListener2(Radio44630 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		radio.showingTrackInfo = false;
	}
}
