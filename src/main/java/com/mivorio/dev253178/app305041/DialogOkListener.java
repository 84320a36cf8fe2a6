/*
 * Clears the activity's showingTrackInfo flag when any button of its dialog is clicked;
 * whichButton is ignored.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class DialogOkListener implements DialogInterface.OnClickListener {
	final Radio44608 radio;
	
	DialogOkListener(Radio44608 radio) { this.radio = radio; }
	
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		radio.showingTrackInfo = false;
	}
}
