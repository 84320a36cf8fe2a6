/*
 * Handles a track-info result. It closes dialog 3, clears the pending load, fills the title,
 * artist, album, year and description, then sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev253178.app305041;

final class Radio44615TrackInfoCallback implements TrackInfoListener {
	final Radio44615 radio;
	final AudioItem item;

	Radio44615TrackInfoCallback(Radio44615 radioService, AudioItem audioItem)
	{
		radio = radioService;
		item = audioItem;
	}

	@Override public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.clearPendingLoad();
		radio.trackInfoTitle = item.getTitle();
		// A null result leaves artist, album and year blank rather than null.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.getArtist();
			radio.trackInfoAlbum = trackInfo.getAlbum();
			radio.trackInfoYear = trackInfo.getYear();
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";		
		}
		// Track info has no stream status, so the stream text is cleared.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}	
}
