/*
 * Shows dialog 2 for an item using only its title and description, after removing dialog 3 and
 * releasing the task. Artist, album, year and shoutcast fields are blanked, so values left by an
 * earlier item are not shown.
 */
package com.mivorio.dev253178.app305041;

final class Radio44624TrackInfoRunnable implements Runnable
{
	final Radio44624 radio;
	final AudioItem item;

	Radio44624TrackInfoRunnable(Radio44624 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		this.radio.unsetTrackInfoTask();
		
		this.radio.trackInfoTitle = this.item.getTitle();
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.getDescription();
		
		this.radio.showingTrackInfo = true;
		
		this.radio.showDialog(2);
	}
}
