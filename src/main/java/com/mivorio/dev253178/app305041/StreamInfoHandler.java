/*
 * Receives stream status for one item and fills the trackInfo fields of Radio44635 before showing
 * dialog 2. The title is the item's title, with the current song title added after a blank line
 * when one is known. The stream text lists status and listener counts, and it is blank when no
 * info arrived or the result is the empty instance.
 */
package com.mivorio.dev253178.app305041;

final class StreamInfoHandler
	implements StreamInfoListener
{
	final Radio44635 activity;
	final AudioItem item;

	StreamInfoHandler(Radio44635 radio44635activity, AudioItem audioitem)
	{
		activity = radio44635activity;
		item = audioitem;
	}

	@Override
	public final void onStreamInfo(final StreamInfo info)
	{
		activity.removeDialog(3);
		Radio44635.hideRefreshProgress(activity);
		// null and the shared StreamInfo.empty() instance are treated alike; the check compares
		// identity, not contents.
		if (info == null || info == StreamInfo.empty())
		{
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		} else
		{
			final String NL = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0)
			{
				// For example, item "Jazz FM" with song "Blue in Green" becomes "Jazz FM", a blank
				// line, then "Blue in Green"; an empty song title leaves the item title alone.
				activity.trackInfoTitle = (new StringBuilder()).append(item.getTitle()).append(NL).append(NL).append(info.getSongTitle()).toString();
			} else
			{
				activity.trackInfoTitle = item.getTitle();
			}
			// Any nonzero status reads as online. The five lines use the platform line separator,
			// for example "Peak Listeners: 40".
			activity.trackInfoShoutcast = (new StringBuilder()).append(info.getStatus() != 0 ? "Status: online" : "Status: offline").append(NL).append("Current Listeners: ").append(info.getCurrentListeners()).append(" (").append(info.getUniqueListeners()).append(" unique)").append(NL).append("Peak Listeners: ").append(info.getPeakListeners()).append(NL).append("Max Listeners: ").append(info.getMaxListeners()).append(NL).append("Bitrate: ").append(info.getBitrate()).toString();
		}
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getDescription();
		Radio44635.refreshTrackInfo(activity);
		activity.showingTrackInfo = true;
		Radio44635.resetTrackInfo(activity);
		activity.showDialog(2);
	}
}
