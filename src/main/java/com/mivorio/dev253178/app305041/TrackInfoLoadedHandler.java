/*
 * Fills Radio's track-info fields from a loaded TrackInfo and shows dialog 2. Title and
 * description always come from the stored item; artist, album and year come from trackInfo, or are
 * blanked when it is null, and the stream summary is always emptied.
 */
package com.mivorio.dev253178.app305041;

final class TrackInfoLoadedHandler
    implements TrackInfoListener {

	TrackInfoLoadedHandler(Radio44641 radio, AudioItem item)
	{
		Radio = radio;
		Item = item;
	}
	
	/**
	 * Closes dialog 3 and resets the fields before refilling them, then shows dialog 2.
	 */
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		Radio.removeDialog(3);
		Radio.clearTrackInfo();
		Radio.trackInfoTitle = Item.getTitle();
		if (trackInfo != null)
		{
			Radio.trackInfoArtist = trackInfo.getArtist();
			Radio.trackInfoAlbum = trackInfo.getAlbum();
			Radio.trackInfoYear = trackInfo.getYear();
		}
		else
		{
			Radio.trackInfoArtist = "";
			Radio.trackInfoAlbum = "";
			Radio.trackInfoYear = "";
		}
		Radio.trackInfoShoutcast = "";
		Radio.trackInfoDescription = Item.getDescription();
		Radio.showingTrackInfo = true;
		Radio.showDialog(2);
	}

	final Radio44641 Radio;
	final AudioItem Item;
	
}
