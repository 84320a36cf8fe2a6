/*
 * Receives stream status for an item and closes dialog 3 and the refresh progress. It then fills
 * the Radio44633 screen's track info fields and opens dialog 2. With no status, only the item's
 * title is used and the status text is empty. With status, the song title is appended to the title
 * and a multi-line status block is built. Artist, album and year are cleared in both cases.
 */
package com.mivorio.dev253178.app305041;

final class StreamStatusAltCallback implements StreamInfoListener {
	final Radio44633 radio;
	final AudioItem item;
	
	StreamStatusAltCallback(Radio44633 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onStreamInfo(StreamInfo stream) {
		radio.removeDialog(3);
		radio.hideRefreshProgress();
		// StreamInfo.empty() is compared by reference, so only that exact instance counts as no
		// status.
		if ((stream == null) || (stream == StreamInfo.empty())) {
			radio.trackInfoTitle = item.getTitle();
			radio.trackInfoShoutcast = "";
		} else {
			String nl = System.getProperty("line.separator");
			// Example: item title "A" with song title "B" gives "A", two line separators, then
			// "B". An empty song title leaves just "A".
			if (stream.getSongTitle().length() > 0) {
				radio.trackInfoTitle = item.getTitle() + nl + nl + stream.getSongTitle();
			} else {
				radio.trackInfoTitle = item.getTitle();
			}
			
			String status = "";
			// Any nonzero status value counts as online, and 0 counts as offline.
			if (stream.getStatus() != 0) {
				status = "Status: online";
			} else {
				status = "Status: offline";
			}
			radio.trackInfoShoutcast = status + nl + 
					"Current Listeners: " + stream.getCurrentListeners() + 
					" (" + stream.getUniqueListeners() + " unique)" + nl +
					"Peak Listeners: " + stream.getPeakListeners() + nl +
					"Max Listeners: " + stream.getMaxListeners() + nl +
					"Bitrate: " + stream.getBitrate();			
		}
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoDescription = item.getDescription();
		// The flag is set before showDialog(2), so it is already true when the dialog opens.
		radio.showingTrackInfo = true;
		radio.updateNowPlayingUi();
		radio.showDialog(2);
	}
}
