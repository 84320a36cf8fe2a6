/*
 * Handles a stream-status reply for one item: removes dialog 3, hides refresh progress, fills the
 * radio screen's track-info fields, then shows dialog 2.
 */
package com.mivorio.dev253178.app305041;

final class StationStatusCallback implements StreamInfoListener {

	final Radio44626 radio;
	final AudioItem item;
	
	StationStatusCallback (
			Radio44626 radio,
			AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	public final void onStreamInfo (StreamInfo stationStatus) {
		radio.removeDialog(3);
		radio.hideRefreshProgress();
		// set the data
		if (stationStatus != null && stationStatus != StreamInfo.empty()) {
			final String lineSeparator = System.getProperty("line.separator");
			StringBuilder sb;
			if (stationStatus.getSongTitle().length() > 0) {
				// Example: an item titled Jazz FM with song Blue gives Jazz FM, a blank line, then
				// Blue; an empty song title leaves just Jazz FM.
				radio.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + stationStatus.getSongTitle();
			} else {
				radio.trackInfoTitle = item.getTitle();
			}
			sb = new StringBuilder();
			// A status of 0 reads as offline, any other value as online. Listener counts and
			// bitrate follow, one per line.
			sb.append( (stationStatus.getStatus() == 0) ? "Status: offline" : "Status: online");
			sb.append(lineSeparator);
			sb.append("Current Listeners: ");
			sb.append(stationStatus.getCurrentListeners());
			sb.append(" (");
			sb.append(stationStatus.getUniqueListeners());
			sb.append(" unique)");
			sb.append(lineSeparator);
			sb.append("Peak Listeners: ");
			sb.append(stationStatus.getPeakListeners());
			sb.append(lineSeparator);
			sb.append("Max Listeners: ");
			sb.append(stationStatus.getMaxListeners());
			sb.append(lineSeparator);
			sb.append("Bitrate: ");
			sb.append(stationStatus.getBitrate());
			radio.trackInfoShoutcast = sb.toString();
		} else {
			radio.trackInfoTitle = item.getTitle();
			radio.trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked for stream results.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoDescription = item.getDescription();
		radio.showingTrackInfo = true;
		radio.resetTrackInfoState();
		radio.showDialog(2);
	}
}
