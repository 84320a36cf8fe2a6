/*
 * Shows dialog 2 of Radio44635 for an item using only the item's title and description. Artist,
 * album, year and stream text are blanked.
 */
package com.mivorio.dev253178.app305041;

final class ShowItemInfoRunnable
	implements Runnable
{
	final Radio44635 activity;
	final AudioItem item;

	ShowItemInfoRunnable(Radio44635 radio44635activity, AudioItem audioitem)
	{
		activity = radio44635activity;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Radio44635.hideRefreshProgress(activity);
		// Here resetTrackInfo runs before the fields are filled, while the info handlers call it
		// after refreshTrackInfo.
		Radio44635.resetTrackInfo(activity);
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		Radio44635.refreshTrackInfo(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
