/*
 * Removes dialog 3 and fills track info from metadata fetched for an item, then shows dialog 2.
 * Title and description come from the item; artist, album and year come from trackInfo, or are
 * empty strings when it is null. Stream text is always cleared.
 */
package com.mivorio.dev253178.app305041;

final class TrackInfoCallback44617 implements TrackInfoListener
{
	TrackInfoCallback44617(Radio44617 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.getTitle();
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.getArtist();
			radio.trackInfoAlbum = trackInfo.getAlbum();
			radio.trackInfoYear = trackInfo.getYear();
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();

		radio.showingTrackInfo = true;

		radio.showDialog(2);
 	}

	private final Radio44617 radio;
	private final AudioItem item;
}
