/*
 * Shows dialog 2 with only the item's title and description, after removing dialog 3, hiding
 * refresh progress and resetting the track-info state; artist, album, year and stream text are
 * blanked.
 */
package com.mivorio.dev253178.app305041;

final class ResetDisplayTask implements Runnable {
	
	final Radio44626 radio;
	final AudioItem item;
	
	ResetDisplayTask (Radio44626 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	public final void run () {
		radio.removeDialog(3);
		radio.hideRefreshProgress();
		radio.resetTrackInfoState();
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
