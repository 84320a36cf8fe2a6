/*
 * Shows dialog 2 for an item without looked-up details: after dialog 3 is removed, only the title
 * and description come from the item, and the other fields are emptied.
 */
package com.mivorio.dev253178.app305041;

final class AltTrackInfoRunnable2 implements Runnable {
	final Radio44634 radio;
	final AudioItem item;

	AltTrackInfoRunnable2(Radio44634 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		// Set track info text
		radio.clearTrackInfo();

		radio.trackInfoTitle = item.getTitle();
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();

		radio.showingTrackInfo = true;

		// Display the dialog
		radio.showDialog(2);

		return;
	}

}
