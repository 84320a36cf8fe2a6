/*
 * Receives loaded track info for one AudioItem, removes dialog 3, fills the activity's track-info
 * fields from the item and the result, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev253178.app305041;

final class TrackInfoCallback6 implements TrackInfoListener {
	final Radio44633 radio;
	final AudioItem item;

	TrackInfoCallback6(Radio44633 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Called when track info has finished loading
		radio.removeDialog(3);

		// Set track info
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.getTitle();
		// A null result still shows the dialog, with artist, album and year left empty.
		if (info != null) {
			radio.trackInfoArtist = info.getArtist();
			radio.trackInfoAlbum = info.getAlbum();
			radio.trackInfoYear = info.getYear();
		}	else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";

		radio.trackInfoDescription = item.getDescription();

		radio.showingTrackInfo = true;

		// Display the dialog
		radio.showDialog(2);

		return;
	}

}
