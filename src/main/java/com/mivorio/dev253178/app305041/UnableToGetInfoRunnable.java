/*
 * Closes dialog 3 and shows a long toast (duration 1) saying track info for the item could not be
 * fetched.
 */
package com.mivorio.dev253178.app305041;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {

	final Radio44643 radio;

	UnableToGetInfoRunnable(Radio44643 radio1) {
		radio = radio1;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, "Unable to get track info for that item.", 1).show();
	}
}
