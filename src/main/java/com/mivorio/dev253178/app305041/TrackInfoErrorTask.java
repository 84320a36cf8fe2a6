/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched for the item.
 */
package com.mivorio.dev253178.app305041;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	
	final Radio44626 radio;
	
	TrackInfoErrorTask (Radio44626 radio) {
		this.radio = radio;
	}
	
	public final void run () {
		radio.removeDialog(3);
        Toast.makeText(radio, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();
	}
}
