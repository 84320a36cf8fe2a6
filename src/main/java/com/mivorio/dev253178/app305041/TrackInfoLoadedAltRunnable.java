/*
 * Shows track info from the item alone, with its title and description, leaving artist, album,
 * year and stream status empty. The playback views are refreshed before the fields are set, then
 * the flag is raised and dialog 2 opens.
 */
package com.mivorio.dev253178.app305041;

final class TrackInfoLoadedAltRunnable implements Runnable {
	final Radio44632 radio;
	final AudioItem item;
	
	TrackInfoLoadedAltRunnable(Radio44632 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.hideRefreshProgress();
		radio.refreshPlaybackUi();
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
