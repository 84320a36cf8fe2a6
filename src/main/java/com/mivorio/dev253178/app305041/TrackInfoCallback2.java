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
		radio.infoTitle = item.getTitle();
		// With no track info, artist, album and genre are blank and only the item's title and
		// description remain.
		if (trackInfo != null) {
			radio.infoArtist = trackInfo.getArtist();
			radio.infoAlbum = trackInfo.getAlbum();
			radio.infoGenre = trackInfo.getGenre();
		}
		else {
			radio.infoArtist = "";
			radio.infoAlbum = "";
			radio.infoGenre = "";
		}
		radio.infoStatus = "";
		radio.infoDescription = item.getDescription();
		radio.updateInfoDialog();
		radio.trackInfoShown = true;
		radio.stopInfoTimeout();
		radio.showDialog(RadioConstants.DialogId.TRACK_INFO_DIALOG);
	}
}
