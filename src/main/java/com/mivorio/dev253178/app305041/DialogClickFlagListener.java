/*
 * Clears the radio screen's showingTrackInfo flag whenever any button of the dialog is clicked,
 * whichever button it is.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class DialogClickFlagListener implements DialogInterface.OnClickListener {
	
	final Radio44626 radio;
	
	DialogClickFlagListener (Radio44626 radio) {
		this.radio = radio;
	}
    public final void onClick(DialogInterface dialog, int which) {
        radio.showingTrackInfo = false;
    }
}
