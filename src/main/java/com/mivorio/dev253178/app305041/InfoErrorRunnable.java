/*
 * Runnable that removes dialog 3 from Radio44635 and shows a long toast saying track info could
 * not be fetched.
 */
package com.mivorio.dev253178.app305041;

import android.widget.Toast;

final class InfoErrorRunnable
	implements Runnable
{
	final Radio44635 activity;

	InfoErrorRunnable(Radio44635 radio44635activity)
	{
		activity = radio44635activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, "Unable to get track info for that item.", 1).show();
	}
}
