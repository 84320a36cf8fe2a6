/*
 * Any button click on the dialog clears the Radio44630 screen's showingTrackInfo flag, whichever
 * button was pressed.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class ClickDismissListener2 implements DialogInterface.OnClickListener {
	final Radio44630 radio;
	
	ClickDismissListener2(Radio44630 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		radio.showingTrackInfo = false;
	}
}
