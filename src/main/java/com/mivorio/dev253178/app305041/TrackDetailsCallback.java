/*
 * Turns a track-info result into the track-info dialog: closes dialog 3, takes title and
 * description from the item, clears the info task and shows dialog 2.
 */
package com.mivorio.dev253178.app305041;

final class TrackDetailsCallback implements TrackInfoListener {

	final AudioItem item;
	final Radio44643 radio;

	TrackDetailsCallback(Radio44643 radio1, AudioItem audioitem) {
		radio = radio1;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo details) {
		radio.removeDialog(3);
		radio.trackInfoTitle = item.getTitle();
		// A null result leaves artist, album and year blank; shoutcast text is always blank here.
		if (details != null) {
			radio.trackInfoArtist = details.getArtist();
			radio.trackInfoAlbum = details.getAlbum();
			radio.trackInfoYear = details.getYear();
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		radio.showingTrackInfo = true;
		radio.clearInfoTask();
		radio.showDialog(2);
	}
}
