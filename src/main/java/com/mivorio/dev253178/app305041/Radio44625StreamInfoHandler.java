/*
 * Turns stream metadata for one AudioItem into the Radio44625 track-info fields and shows dialog
 * 2, after removing dialog 3 and releasing the task. Artist, album and year are always blanked,
 * and the description comes from the item.
 */
package com.mivorio.dev253178.app305041;

final class Radio44625StreamInfoHandler implements StreamInfoListener
{
	final Radio44625 radio;
	final AudioItem item;

	Radio44625StreamInfoHandler(Radio44625 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		this.radio.removeDialog(3);
		this.radio.unsetTrackInfoTask();
		
		// Null and a result identical to StreamInfo.empty() both count as no data, which gives the
		// plain item title and an empty status block.
		if (streamInfo != null && streamInfo != StreamInfo.empty())
		{
			String newLine = System.getProperty("line.separator");
			String currentSong = streamInfo.getSongTitle();
			
			// Uses the platform line separator. E.g. title "Station A" with song "Song B" gives
			// "Station A", a blank line, then "Song B"; an empty song title leaves only the item
			// title.
			if (currentSong.length() > 0)
				this.radio.trackInfoTitle = this.item.getTitle() + newLine + newLine + currentSong;
			else
				this.radio.trackInfoTitle = this.item.getTitle();
			
			// Any nonzero status reads as online. Each figure gets its own line, e.g. "Current
			// Listeners: 12 (9 unique)".
			String status = streamInfo.getStatus() != 0 ? "Status: online" : "Status: offline";		
			status += newLine + "Current Listeners: " + streamInfo.getCurrentListeners();
			status += " (" + streamInfo.getUniqueListeners() + " unique)";
			status += newLine + "Peak Listeners: " + streamInfo.getPeakListeners();
			status += newLine + "Max Listeners: " + streamInfo.getMaxListeners();
			status += newLine + "Bitrate: " + streamInfo.getBitrate();
			
			this.radio.trackInfoShoutcast = status;
		}
		else
		{
			this.radio.trackInfoTitle = this.item.getTitle();
			this.radio.trackInfoShoutcast = "";
		}
		
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoDescription = this.item.getDescription();
		
		this.radio.showingTrackInfo = true;
		
		this.radio.showDialog(2);
	}
}
