/*
 * Handles a fetched TrackInfo for one AudioItem. It removes dialog 3, releases the task, fills the
 * trackInfo fields on Radio44625, sets showingTrackInfo and shows dialog 2. Title and description
 * come from the item. Artist, album and year come from trackInfo, or are empty strings when it is
 * null.
 */
package com.mivorio.dev253178.app305041;

final class Radio44625TrackInfoListener implements TrackInfoListener
{
	final Radio44625 radio;
	final AudioItem item;

	Radio44625TrackInfoListener(Radio44625 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.radio.removeDialog(3);
		this.radio.unsetTrackInfoTask();
		
		this.radio.trackInfoTitle = this.item.getTitle();
		
		if (trackInfo != null)
		{
			this.radio.trackInfoArtist = trackInfo.getArtist();
			this.radio.trackInfoAlbum = trackInfo.getAlbum();
			this.radio.trackInfoYear = trackInfo.getYear();
		}
		else
		{
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.getDescription();
		
		this.radio.showingTrackInfo = true;
		
		this.radio.showDialog(2);
	}
}
