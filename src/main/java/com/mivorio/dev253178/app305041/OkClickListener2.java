/*
 * Clears Radio44614's showingTrackInfo flag when the dialog button it is set on is clicked.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class OkClickListener2 implements DialogInterface.OnClickListener {
	final Radio44614 radio;
	

	OkClickListener2(Radio44614 self)
	{
		radio = self;
	}
	

	@Override public final void onClick(DialogInterface dialog, int button)
	{
		radio.showingTrackInfo = false;
	}	
}
