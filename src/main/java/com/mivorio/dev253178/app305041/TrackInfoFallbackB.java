/*
 * Removes dialog 3, hides refresh progress and saves playlist state. It then fills the track-info
 * fields from the item alone, leaving artist, album, year and stream text empty, and shows dialog
 * 2.
 */
package com.mivorio.dev253178.app305041;

final class TrackInfoFallbackB implements Runnable {
	final Radio44609 radio;
	final AudioItem item;
	
	TrackInfoFallbackB(Radio44609 radio, AudioItem item) {
		this.radio = radio; this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.hideRefreshProgress();
		radio.savePlaylistState();
		radio.trackInfoTitle = item.getTitle();
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		radio.refreshPlaybackUi();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
