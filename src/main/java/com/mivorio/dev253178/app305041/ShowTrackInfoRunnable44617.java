/*
 * Replaces dialog 3 with the track-info dialog 2 for an item without fetched metadata. Artist,
 * album, year and stream text become empty strings, and showingTrackInfo is set before the dialog
 * is shown.
 */
package com.mivorio.dev253178.app305041;

final class ShowTrackInfoRunnable44617 implements Runnable
{
	ShowTrackInfoRunnable44617(Radio44617  radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Fills only title and description.
	 */
	public final void run()
	{
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.getTitle();
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();

		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}

	private final AudioItem item;
	private final Radio44617 radio;
}
