/*
 * Any button click on the dialog clears the Radio44632 screen's showingTrackInfo flag, whichever
 * button was pressed.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class ClickDismissAltListener implements DialogInterface.OnClickListener {
	final Radio44632 radio;
	
	ClickDismissAltListener(Radio44632 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		radio.showingTrackInfo = false;
	}
}
