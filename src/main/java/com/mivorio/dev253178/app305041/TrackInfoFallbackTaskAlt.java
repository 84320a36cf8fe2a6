/*
 * Shows dialog 2 with only the item's title and description, after removing dialog 3, hiding
 * refresh progress and refreshing the now-playing display. Artist, album, year and stats are left
 * empty.
 */
package com.mivorio.dev253178.app305041;

final class TrackInfoFallbackTaskAlt implements Runnable {
	final Radio44637 activity;
	final AudioItem item;
	
	TrackInfoFallbackTaskAlt(Radio44637 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.hideRefreshProgress();
		activity.updateNowPlaying();
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
