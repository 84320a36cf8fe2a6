/*
 * Closes dialog 3 and clears the info task, then fills the track-info fields from the item alone,
 * blanking artist, album, year and shoutcast text, and shows dialog 2.
 */
package com.mivorio.dev253178.app305041;

final class ShowTrackInfoRunnable implements Runnable {

	final Radio44643 radio;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio44643 radio1, AudioItem audioitem) {
		radio = radio1;
		item = audioitem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearInfoTask();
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
