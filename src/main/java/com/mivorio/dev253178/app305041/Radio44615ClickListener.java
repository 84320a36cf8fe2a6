/*
 * Clears showingTrackInfo when a dialog button is pressed, matching what the cancel listener does.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class Radio44615ClickListener implements DialogInterface.OnClickListener {
	final Radio44615 radio;
	

	Radio44615ClickListener(Radio44615 self)
	{
		radio = self;
	}
	

	@Override public final void onClick(DialogInterface dialog, int button)
	{
		radio.showingTrackInfo = false;
	}	
}
