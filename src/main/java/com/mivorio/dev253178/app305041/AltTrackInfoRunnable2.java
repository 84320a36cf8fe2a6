package com.mivorio.dev253178.app305041;

/**
 * Shows dialog 2 with only the item's title and description; every lookup field is set to an empty
 * string.
 */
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
		Radio44634.clearTrackInfo(radio);

		// Force refresh of view
		Radio44634.refreshTrackInfoView(radio);
		// Unlike AltTrackInfoCallback, the view refresh happens before these fields are filled.
		radio.trackInfoTitle = item.getTitle();
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();

		Radio44634.prepareTrackInfo(radio);
		radio.showingTrackInfo = true;

		// Display the dialog
		radio.showDialog(2);

		return;
	}

}
