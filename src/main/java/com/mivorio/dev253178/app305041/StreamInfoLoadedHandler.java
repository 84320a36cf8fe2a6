/*
 * Fills Radio's track-info fields for a stream item once its stream info arrives, after removing
 * dialog 3 and clearing old values, then shows dialog 2. With usable info the title can gain the
 * song title and trackInfoShoutcast gets a multi-line status summary. A null result, or the
 * instance StreamInfo.empty() returns, keeps the plain item title and no summary. Artist, album
 * and year are blanked in every case and the description comes from the item.
 */
package com.mivorio.dev253178.app305041;

final class StreamInfoLoadedHandler implements
		StreamInfoListener {

    StreamInfoLoadedHandler(Radio44642 radio, AudioItem item)
	{
		Radio = radio;
		Item = item;
	}
	
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		Radio.removeDialog(3);
		Radio.clearTrackInfo();
		// The second test compares by reference with what StreamInfo.empty() returns, not by
		// content.
		if (streamInfo != null && streamInfo != StreamInfo.empty())
		{
			String lineSep = System.getProperty("line.separator");
			// A nonempty song title follows a blank line, e.g. "Title\n\nSong" when the separator
			// is "\n".
			if (streamInfo.getSongTitle().length() > 0)
				Radio.trackInfoTitle = (new StringBuilder()).append(
                    Item.getTitle()).append(lineSep).append(
                    lineSep).append(streamInfo.getSongTitle()).toString();
			else
				Radio.trackInfoTitle = Item.getTitle();
			// Any nonzero status reads as online; e.g. 12 current and 9 unique listeners give the
			// line "Current Listeners: 12 (9 unique)".
			Radio.trackInfoShoutcast = (new StringBuilder()).append(
                streamInfo.getStatus() != 0 ? "Status: online" : "Status: offline").append(
                lineSep).append("Current Listeners: ").append(
                streamInfo.getCurrentListeners()).append(" (").append(
                streamInfo.getUniqueListeners()).append(" unique)").append(
                lineSep).append("Peak Listeners: ").append(
                streamInfo.getPeakListeners()).append(lineSep).append(
                "Max Listeners: ").append(streamInfo.getMaxListeners()).append(
                lineSep).append("Bitrate: ").append(streamInfo.getBitrate()).toString();
		} else
		{
			Radio.trackInfoTitle = Item.getTitle();
			Radio.trackInfoShoutcast = "";
		}
		Radio.trackInfoArtist = "";
		Radio.trackInfoAlbum = "";
		Radio.trackInfoYear = "";
		Radio.trackInfoDescription = Item.getDescription();
		Radio.showingTrackInfo = true;
		Radio.showDialog(2);
	}

	final AudioItem Item;
	final Radio44642 Radio;
}
