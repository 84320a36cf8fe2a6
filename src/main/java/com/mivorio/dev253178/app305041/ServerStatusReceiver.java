/*
 * Handles a stream status reply for one item. It closes dialog 3, clears the activity's track
 * info, and rebuilds the fields from the reply, using only the title when the reply is null or the
 * empty instance. It then raises showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev253178.app305041;

final class ServerStatusReceiver implements StreamInfoListener {
    final Radio44641 activity;
    final AudioItem item;

    ServerStatusReceiver(Radio44641 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        activity.removeDialog(3);
        // clearTrackInfo runs before the fields are reassigned below.
        activity.clearTrackInfo();
        // StreamInfo.empty() is compared by reference; that instance and null both fall through to
        // the title-only branch.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            // A non-empty song title goes under the item title after a blank line. An empty one
            // leaves just the item title.
            if (streamInfo.getSongTitle().length() > 0) {
                activity.trackInfoTitle = item.getTitle()
                        + newLine + newLine
                        + streamInfo.getSongTitle();
            } else {
                activity.trackInfoTitle = item.getTitle();
            }
            // Builds the status block: online if getStatus is non-zero, otherwise offline, then
            // current and unique listeners, peak, maximum and bitrate, one per line.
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
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();

        // Set before showDialog(2) so the flag is already true when that dialog is shown.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
