/*
 * Receives the result of a track-info lookup for one item, fills the trackInfo fields of
 * Radio44635 and then shows dialog 2. The title and the description always come from the item
 * itself. Artist, album and year come from the lookup, or are blank when info is null, and the
 * stream text is always cleared.
 */
package com.mivorio.dev253178.app305041;

final class MetadataHandler
	implements TrackInfoListener
{
	final Radio44635 activity;
	final AudioItem item;

	MetadataHandler(Radio44635 radio44635activity, AudioItem audioitem)
	{
		activity = radio44635activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		activity.removeDialog(3);
		Radio44635.hideRefreshProgress(activity);
		activity.trackInfoTitle = item.getTitle();
		if (info != null)
		{
			activity.trackInfoArtist = info.getArtist();
			activity.trackInfoAlbum = info.getAlbum();
			activity.trackInfoYear = info.getYear();
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		Radio44635.refreshTrackInfo(activity);
		activity.showingTrackInfo = true;
		Radio44635.resetTrackInfo(activity);
		activity.showDialog(2);
	}
}
