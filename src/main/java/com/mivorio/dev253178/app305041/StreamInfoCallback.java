package com.mivorio.dev253178.app305041;

/**
 * Fills the radio's info fields from stream statistics for one item, then replaces the progress
 * dialog with the track info dialog.
 */
final class StreamInfoCallback implements StreamInfoListener {
	/** The radio we are part of */
	final Radio44456 radio;

	/** The item we're getting the info for */
	final AudioItem item;

	StreamInfoCallback(final Radio44456 owner, final AudioItem item) {
		radio = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		radio.removeDialog(RadioConstants.DialogId.PROGRESS_DIALOG);
		radio.clearInfoTask();
		// The empty sentinel is compared by identity and treated like null: only the item's own
		// title is shown.
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			final String sep = System.getProperty("line.separator");
			if (streamInfo.getStreamTitle().length() > 0) {
				// For example, "Morning Show", two line breaks, then the current stream title.
				radio.infoTitle = item.getTitle() + sep + sep + streamInfo.getStreamTitle();
			}
			else {
				radio.infoTitle = item.getTitle();
			}
			// Any non-zero status counts as online.
			radio.infoStatus = (streamInfo.getStatus() != 0 ? "Status: online" : "Status: offline") + sep
					+ "Current Listeners: " + streamInfo.getCurrentListeners() + " (" + streamInfo.getUniqueListeners()
					+ " unique)" + sep + "Peak Listeners: " + streamInfo.getPeakListeners() + sep
					+ "Max Listeners: " + streamInfo.getMaxListeners() + sep + "Bitrate: "
					+ streamInfo.getBitrate();
		}
		else {
			radio.infoTitle = item.getTitle();
			radio.infoStatus = "";
		}
		// Stream info has no artist, album or genre, so these are cleared on every path.
		radio.infoArtist = "";
		radio.infoAlbum = "";
		radio.infoGenre = "";
		radio.infoDescription = item.getDescription();
		radio.updateInfoDialog();
		// Set before showing, so the dismiss listeners can reset it when the dialog closes.
		radio.trackInfoShown = true;
		radio.stopInfoTimeout();
		radio.showDialog(RadioConstants.DialogId.TRACK_INFO_DIALOG);
	}
}
