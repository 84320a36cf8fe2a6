/*
 * Handles a track-info reply for one item: removes dialog 3, hides refresh progress, copies the
 * title, description, artist, album and year into the radio screen, then shows dialog 2. A null
 * info leaves artist, album and year empty, and the stream status text is always cleared.
 */
package com.mivorio.dev253178.app305041;

final class ItemInfoCallback implements TrackInfoListener {

	final Radio44626 radio;
	final AudioItem item;
	
	ItemInfoCallback (
			Radio44626 radio,
			AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	public final void onTrackInfo (TrackInfo info) {
		radio.removeDialog(3);
		radio.hideRefreshProgress();
		// set the data
		radio.trackInfoTitle = item.getTitle();
		if (info != null) {
			radio.trackInfoArtist = info.getArtist();
			radio.trackInfoAlbum = info.getAlbum();
			radio.trackInfoYear = info.getYear();
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		radio.showingTrackInfo = true;
		radio.resetTrackInfoState();
		radio.showDialog(2);
	}
}
