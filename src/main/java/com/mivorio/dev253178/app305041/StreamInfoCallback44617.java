/*
 * Turns stream status fetched for an item into track-info fields, then shows dialog 2 with
 * showingTrackInfo set. On a null or empty result, only the item title and description are used.
 * Otherwise the song title is appended and a multi-line status text is built. Artist, album and
 * year are always blank.
 */
package com.mivorio.dev253178.app305041;

final class StreamInfoCallback44617 implements StreamInfoListener
{
	StreamInfoCallback44617(Radio44617 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	public final void onStreamInfo(StreamInfo streamInfo)
	{
		radio.removeDialog(3);
		radio.resetTrackInfo();
		// The empty() check compares references, so only that exact instance counts as empty.
		if (streamInfo != null && streamInfo != StreamInfo.empty())
		{
			String delim = System.getProperty("line.separator");
			// For title "Jazz" and song title "Smooth" with a "\n" separator, the title becomes
			// "Jazz\n\nSmooth".
			if (streamInfo.getSongTitle().length() > 0)
				radio.trackInfoTitle = item.getTitle() + delim + delim + streamInfo.getSongTitle();
			else
				radio.trackInfoTitle = item.getTitle();
			StringBuilder shoutcast = new StringBuilder();
			// Status 0 reads offline and any other value online; lines join with the platform
			// separator, the last has none, e.g. 5 listeners with 3 unique gives "Current
			// Listeners: 5 (3 unique)".
			shoutcast.append(streamInfo.getStatus()!=0?"Status: online":"Status: offline").append(delim);
			shoutcast.append("Current Listeners: ").append(streamInfo.getCurrentListeners()).append(" (").append(streamInfo.getUniqueListeners()).append(" unique)").append(delim);
			shoutcast.append("Peak Listeners: ").append(streamInfo.getPeakListeners()).append(delim);
			shoutcast.append("Max Listeners: ").append(streamInfo.getMaxListeners()).append(delim);
			shoutcast.append("Bitrate: ").append(streamInfo.getBitrate());
			radio.trackInfoShoutcast = shoutcast.toString();
		}
		else
		{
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

	private final Radio44617 radio;
	private final AudioItem item;
}
