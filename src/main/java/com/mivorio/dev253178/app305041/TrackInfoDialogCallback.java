/*
 * Fills the Radio44636 activity's track-info fields from a TrackInfo result and shows dialog 2,
 * after removing dialog 3 and hiding refresh progress. Title and description always come from the
 * item. A null result leaves artist, album and year empty.
 */
package com.mivorio.dev253178.app305041;

final class TrackInfoDialogCallback implements TrackInfoListener {
	final Radio44636 activity;
	final AudioItem item;
	
	TrackInfoDialogCallback(Radio44636 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Hide the progress circle
		activity.removeDialog(3);
		activity.hideRefreshProgress();
		// Initialize the info fields.
		activity.trackInfoTitle = item.getTitle();
		if (info != null)
		{
			activity.trackInfoArtist = info.getArtist();
			activity.trackInfoAlbum = info.getAlbum();
			activity.trackInfoYear = info.getYear();
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Stream stats are never filled by this callback.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		activity.showingTrackInfo = true;
		activity.updatePlaybackUi();
		// Show the dialog
		activity.showDialog(2);
	}
}
