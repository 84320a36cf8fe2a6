/*
 * Fills the activity's track-info fields when metadata for an item arrives. Title and description
 * come from the item, and artist, album and year from the result. It then sets showingTrackInfo,
 * saves position state and shows dialog 2.
 */
package com.mivorio.dev253178.app305041;

final class TrackInfoLoader implements TrackInfoListener {
	final Radio44608 radio;
	final AudioItem item;
	
	TrackInfoLoader(Radio44608 radio, AudioItem item) {
		this.radio = radio; this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.hideRefreshProgress();
		radio.trackInfoTitle = item.getTitle();
		// A null result gives empty artist, album and year instead of keeping values from an
		// earlier item.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.getArtist();
			radio.trackInfoAlbum = trackInfo.getAlbum();
			radio.trackInfoYear = trackInfo.getYear();
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		radio.refreshPlaybackUi();
		radio.showingTrackInfo = true;
		radio.savePositionState();
		radio.showDialog(2);
	}
}
