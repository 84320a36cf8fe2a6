/*
 * Receives a stream's statistics, closes dialog 3 and clears the radio's info task, then fills the
 * radio's trackInfo fields from the item and the statistics and shows dialog 2.
 */
package com.mivorio.dev253178.app305041;

final class ResolveCallback implements StreamInfoListener {
	final Radio44614 radio;
	final AudioItem item;

	ResolveCallback(Radio44614 radioService, AudioItem audioItem)
	{
		radio = radioService;
		item = audioItem;
	}

	@Override public final void onStreamInfo(StreamInfo streamInfo)
	{
		radio.removeDialog(3);
		radio.clearInfoTask();
		// A null result or StreamInfo.empty() leaves the item title alone and the status text
		// blank.
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			String newLine = System.getProperty("line.separator");
			if (streamInfo.getSongTitle().length() > 0) {
				// A non-empty song title goes two line breaks below the item title; an empty one
				// leaves the title as it is.
				radio.trackInfoTitle = item.getTitle() + newLine + newLine + streamInfo.getSongTitle();
			} else {
				radio.trackInfoTitle = item.getTitle();
			}
			// Any non-zero status reads online; e.g. status 1 with 12 current and 9 unique
			// listeners gives "Status: online" and then "Current Listeners: 12 (9 unique)".
			radio.trackInfoShoutcast = (streamInfo.getStatus() != 0 ? "Status: online" : "Status: offline") 
				+ newLine + "Current Listeners: " + streamInfo.getCurrentListeners() + " (" + streamInfo.getUniqueListeners() + " unique)" 
				+ newLine + "Peak Listeners: " + streamInfo.getPeakListeners() 
				+ newLine + "Max Listeners: " + streamInfo.getMaxListeners() 
				+ newLine + "Bitrate: " + streamInfo.getBitrate();
		} else {
			radio.trackInfoTitle = item.getTitle();
			radio.trackInfoShoutcast = "";
		}
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoDescription = item.getDescription();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}	
}
