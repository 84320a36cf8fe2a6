/*
 * Fills the activity's track-info fields when stream statistics for an item arrive, then shows
 * dialog 2. With usable info, the song title is appended to the item title after a blank line and
 * a multi-line statistics text is built. A null or empty result gives the item title alone and
 * empty statistics. Artist, album and year are cleared in both cases, and playlist state is saved
 * before the dialog opens.
 */
package com.mivorio.dev253178.app305041;

final class StreamInfoLoader implements StreamInfoListener {
	final Radio44609 radio;
	final AudioItem item;
	
	StreamInfoLoader(Radio44609 radio, AudioItem item) {
		this.radio = radio; this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.removeDialog(3);
		radio.hideRefreshProgress();
		if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
			final String lineSep = System.getProperty("line.separator");
			// Example: item title "Jazz FM" and song title "Blue" give "Jazz FM", an empty line,
			// then "Blue". An empty song title leaves just "Jazz FM".
			if (streamInfo.getSongTitle().length() > 0) {
				radio.trackInfoTitle = item.getTitle() + lineSep + lineSep + streamInfo.getSongTitle();
			} else {
				radio.trackInfoTitle = item.getTitle();
			}
			StringBuilder sb = new StringBuilder();
			// Any nonzero status reads as online; only zero reads as offline.
			sb.append(streamInfo.getStatus() != 0 ? "Status: online" :
				"Status: offline").append(lineSep);
			sb.append("Current Listeners: ").append(streamInfo.getCurrentListeners()).
				append(" (").append(streamInfo.getUniqueListeners()).append(" unique)").
				append(lineSep);
			sb.append("Peak Listeners: ").append(streamInfo.getPeakListeners()).
				append(lineSep);
			sb.append("Max Listeners: ").append(streamInfo.getMaxListeners()).
				append(lineSep);
			// The bitrate line gets no trailing separator, so the text does not end in a blank
			// line.
			sb.append("Bitrate: ").append(streamInfo.getBitrate());
			radio.trackInfoShoutcast = sb.toString();
		} else {
			radio.trackInfoTitle = item.getTitle();
			radio.trackInfoShoutcast = "";
		}
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoDescription = item.getDescription();
		radio.refreshPlaybackUi();
		radio.showingTrackInfo = true;
		radio.savePlaylistState();
		radio.showDialog(2);
	}
}
