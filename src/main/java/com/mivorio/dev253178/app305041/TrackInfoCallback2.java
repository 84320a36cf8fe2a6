package com.mivorio.dev253178.app305041;

/**
 * Fills the radio's info fields from per-track metadata, then shows the track info dialog.
 */
final class TrackInfoCallback2 implements TrackInfoListener {
	/** The radio we are part of */
	final Radio44456 radio;

	/** The item we're getting the info for */
	final AudioItem item;

	TrackInfoCallback2(final Radio44456 owner, final AudioItem item) {
		radio = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(RadioConstants.DialogId.PROGRESS_DIALOG);
		radio.clearInfoTask();
		radio.trackInfoTitle = item.getTitle();
		// With no track info, artist, album and year are blank and only the item's title and
		// description remain.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.getArtist();
			radio.trackInfoAlbum = trackInfo.getAlbum();
			radio.trackInfoYear = trackInfo.getYear();
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		radio.showingTrackInfo = true;
		radio.showDialog(RadioConstants.DialogId.TRACK_INFO_DIALOG);
	}
}
