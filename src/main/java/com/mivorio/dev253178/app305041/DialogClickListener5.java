/*
 * Click listener that clears Radio44635.showingTrackInfo whichever dialog button is pressed, since
 * whichButton is ignored.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class DialogClickListener5
	implements DialogInterface.OnClickListener
{
	final Radio44635 activity;

	DialogClickListener5(Radio44635 radio44635activity)
	{
		activity = radio44635activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int whichButton)
	{
		activity.showingTrackInfo = false;
	}
}
