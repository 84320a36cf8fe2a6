/*
 * Handles stream statistics for one AudioItem: removes dialog 3, builds the title and a multi-line
 * status text from the info, empties artist, album and year, then shows dialog 2.
 */
package com.mivorio.dev253178.app305041;

final class TrackStatsCallback2 implements StreamInfoListener {
	final Radio44634 radio;
	final AudioItem item;

	TrackStatsCallback2(Radio44634 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		radio.removeDialog(3);

		// Set stream info text
		radio.clearTrackInfo();
		// Both null and the StreamInfo.empty() instance fall back to the plain item title with no
		// status text.
		if (info != null && info != StreamInfo.empty()) {
			String newLine = System.getProperty("line.separator");

			// A song title is appended after a blank line: title, two separators, then the
			// song title.
			if (info.getSongTitle().length() > 0) {
				radio.trackInfoTitle = item.getTitle() + newLine + newLine + info.getSongTitle();
			} else {
				radio.trackInfoTitle = item.getTitle();
			}

			// A nonzero status reads as online; for example, 12 current and 10 unique listeners
			// give the line Current Listeners: 12 (10 unique).
			radio.trackInfoShoutcast =
					(info.getStatus() != 0 ? "Status: online" : "Status: offline") + newLine
							+ "Current Listeners: " + info.getCurrentListeners() + " (" + info.getUniqueListeners() + " unique)"
							+ newLine + "Peak Listeners: " + info.getPeakListeners() + newLine
							+ "Max Listeners: " + info.getMaxListeners() + newLine + "Bitrate: " + info.getBitrate();
		} else {
			radio.trackInfoTitle = item.getTitle();
			radio.trackInfoShoutcast = "";
		}

		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";

		radio.trackInfoDescription = item.getDescription();

		radio.showingTrackInfo = true;

		// Display the dialog
		radio.showDialog(2);

		return;
	}
}
