/*
 * Closes dialog 3, clears the pending load and shows track-info dialog 2 using only the item's
 * title and description, with artist, album, year and stream text blank.
 */
package com.mivorio.dev253178.app305041;

final class Radio44615ResetRunnable implements Runnable {
	final Radio44615 radio;
	final AudioItem item;
	

	Radio44615ResetRunnable(Radio44615 self, AudioItem audioItem)
	{
		radio = self;
		item = audioItem;
	}
	

	@Override public final void run()
	{
		radio.removeDialog(3);
		radio.clearPendingLoad();
		radio.trackInfoTitle = item.getTitle();
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}	
}
