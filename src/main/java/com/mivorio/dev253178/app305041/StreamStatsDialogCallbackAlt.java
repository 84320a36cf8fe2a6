/*
 * Turns a stream info result into the Radio44638 activity's track-info fields, then shows dialog
 * 2. It first removes dialog 3 and hides refresh progress. Next it builds the title and stats
 * text, or uses only the item title when info is null or the empty instance. Finally it clears
 * artist, album and year, sets showingTrackInfo and calls clearInfoTask before the dialog opens.
 */
package com.mivorio.dev253178.app305041;

final class StreamStatsDialogCallbackAlt implements StreamInfoListener {
	final Radio44638 activity;
	final AudioItem item;
	
	StreamStatsDialogCallbackAlt(Radio44638 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo info) {
		// Hide the progress circle
		activity.removeDialog(3);
		activity.hideRefreshProgress();
		// Initialize the info fields.
		if ((info == null) || (info == StreamInfo.empty()))
		{
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}
		else
		{
			// Lines are joined with the platform line separator, so the song title sits below the
			// item title after one blank line.
			String newLine = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0)
			{
				activity.trackInfoTitle = item.getTitle() + newLine + newLine + info.getSongTitle();
			}
			else
			{
				activity.trackInfoTitle = item.getTitle();
			}
			String statsInfo = "";
			// A status of 0 reads as offline and any other value as online, e.g. 1 gives "Status:
			// online".
			if (info.getStatus() != 0)
				statsInfo = "Status: online" + newLine;
			else
				statsInfo = "Status: offline" + newLine;
			statsInfo += "Current Listeners: " + info.getCurrentListeners() + " (" + info.getUniqueListeners() + " unique)" + newLine;
			statsInfo += "Peak Listeners: " + info.getPeakListeners() + newLine;
			statsInfo += "Max Listeners: " + info.getMaxListeners() + newLine;
			statsInfo += "Bitrate: " + info.getBitrate();
			activity.trackInfoShoutcast = statsInfo;
		}
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getDescription();
		activity.showingTrackInfo = true;
		activity.clearInfoTask();
		// Show the dialog
		activity.showDialog(2);
	}
}
