/*
 * Clears the Radio44614 activity's showingTrackInfo flag when the dialog it is set on is
 * cancelled.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class InfoCancelListener implements DialogInterface.OnCancelListener {
	final Radio44614 radio;
	
	
	InfoCancelListener(Radio44614 self)
	{
		radio = self;
	}
	
	
	@Override public final void onCancel(DialogInterface dialog)
	{
		radio.showingTrackInfo = false;
	}	
}
