/*
 * Handles a track info result by closing dialog 3 and the refresh progress. It takes the title and
 * description from the item, and artist, album and year from the info, or empty strings if the
 * info is null. It clears the stream status text, marks track info as shown, updates the views and
 * opens dialog 2.
 */
package com.mivorio.dev253178.app305041;

final class TrackInfoLoadedCallback implements TrackInfoListener {
	final Radio44630 radio;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Radio44630 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.hideRefreshProgress();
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
		radio.updatePlaybackUi();
		radio.showDialog(2);
	}
}
