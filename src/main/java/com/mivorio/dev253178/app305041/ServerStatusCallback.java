/*
 * Handles the result of a stream status query for one item. It closes dialog 3 and the refresh
 * progress, then fills the activity's track-info fields, with server status text when data arrived
 * and blanks when it did not. Finally it sets showingTrackInfo, refreshes the playback UI and
 * shows dialog 2.
 */
package com.mivorio.dev253178.app305041;

/**
 * Callback after polling for stream info.  Updates the display with status.
 *
 */
final class ServerStatusCallback implements StreamInfoListener {
    final Radio44640 activity;
    final AudioItem item;

    ServerStatusCallback(Radio44640 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        activity.removeDialog(3);
        activity.hideRefreshProgress();
        // Null and the StreamInfo.empty() instance, compared by reference, both take the fallback
        // branch, which shows only the item's title.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            // A song title is appended after a blank line. For example, item "Jazz" with song
            // "Blue" gives "Jazz", an empty line, then "Blue".
            if (streamInfo.getSongTitle().length() > 0) {
                activity.trackInfoTitle = item.getTitle()
                        + newLine + newLine
                        + streamInfo.getSongTitle();
            } else {
                activity.trackInfoTitle = item.getTitle();
            }

            // A non-zero getStatus reads as online and zero as offline. Listener counts and
            // bitrate follow on separate lines.
            activity.trackInfoShoutcast = ((streamInfo.getStatus() != 0)
                        ? "Status: online" : "Status: offline")
                    + newLine
                    + "Current Listeners: " + streamInfo.getCurrentListeners()
                    + " (" + streamInfo.getUniqueListeners() + " unique)"
                    + newLine
                    + "Peak Listeners: " + streamInfo.getPeakListeners()
                    + newLine
                    + "Max Listeners: " + streamInfo.getMaxListeners()
                    + newLine
                    + "Bitrate: " + streamInfo.getBitrate();
        } else {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        // Stream status carries no artist, album or year, so these fields are blanked to avoid
        // showing values from an earlier lookup.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();

        // The flag is set before updatePlaybackUi and showDialog(2), so both see that track info
        // is being shown.
        activity.showingTrackInfo = true;
        activity.updatePlaybackUi();
        activity.showDialog(2);
    }
}
