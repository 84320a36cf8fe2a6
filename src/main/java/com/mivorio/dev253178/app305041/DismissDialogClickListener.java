/*
 * Any button click on the dialog it is attached to clears showingTrackInfo; the button index is
 * ignored.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class DismissDialogClickListener
    implements DialogInterface.OnClickListener {

	DismissDialogClickListener(Radio44641 radio)
	{
		Radio = radio;
	}
	
	public final void onClick(DialogInterface dialogInterface, int i)
	{
		Radio.showingTrackInfo = false;
	}

	final Radio44641 Radio;
}
