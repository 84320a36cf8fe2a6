/*
 * Receives stream info for an item and closes the progress dialog. It then fills the radio's track
 * info fields from that info and shows the track info dialog.
 */
package com.mivorio.dev253178.app305041;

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
		// Null, or the shared empty instance compared by reference, falls back to the item's title
		// with no stream details.
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			final String sep = System.getProperty("line.separator");
			// With a song title, the item title is followed by a blank line and the song; for
			// example, item "Jazz FM" and song "Blue" give "Jazz FM", an empty line, then "Blue".
			if (streamInfo.getSongTitle().length() > 0) {
				radio.trackInfoTitle = item.getTitle() + sep + sep + streamInfo.getSongTitle();
			}
			else {
				radio.trackInfoTitle = item.getTitle();
			}
			// Any nonzero status reads as online; the other counters are shown as given, one per
			// line.
			radio.trackInfoShoutcast = (streamInfo.getStatus() != 0 ? "Status: online" : "Status: offline") + sep
					+ "Current Listeners: " + streamInfo.getCurrentListeners() + " (" + streamInfo.getUniqueListeners()
					+ " unique)" + sep + "Peak Listeners: " + streamInfo.getPeakListeners() + sep
					+ "Max Listeners: " + streamInfo.getMaxListeners() + sep + "Bitrate: "
					+ streamInfo.getBitrate();
		}
		else {
			radio.trackInfoTitle = item.getTitle();
			radio.trackInfoShoutcast = "";
		}
		// Stream info has no artist, album or year, so these are cleared on every path.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoDescription = item.getDescription();
		radio.showingTrackInfo = true;
		radio.showDialog(RadioConstants.DialogId.TRACK_INFO_DIALOG);
	}
}
