/*
 * Handles a stream-stats lookup result. It dismisses the lookup progress dialog and the refreshing
 * indicator, then builds the title and a multi-line stats text into trackInfoShoutcast. Artist,
 * album and year are cleared and the description is copied from the item. Last, it sets
 * showingTrackInfo, clears the info task and shows dialog 2, which reads those fields.
 */
package com.mivorio.dev253178.app305041;

/**
 * Stream info listener for Radio44611.
 * Dismisses the loading dialog, formats the stream stats,
 * populates track metadata, and shows the track info dialog.
 */
final class Radio44611StreamInfoCallback implements StreamInfoListener {
    final Radio44611 radio;
    final AudioItem item;

    Radio44611StreamInfoCallback(Radio44611 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    public final void onStreamInfo(StreamInfo info) {
        radio.removeDialog(3); // lookup progress dialog
        radio.hideRefreshing();

        // StreamInfo.empty() is matched by reference, so either null or that instance leaves only
        // the item title and empty stats.
        if (info == null || info == StreamInfo.empty()) {
            radio.trackInfoTitle = item.getTitle();
            radio.trackInfoShoutcast = "";
        } else {
            String newline = System.getProperty("line.separator");
            StringBuilder sb = new StringBuilder();
            // Example: item title "A" and song title "B" give "A", a blank line, then "B". An
            // empty song title leaves the item title alone.
            if (info.getSongTitle().length() > 0) {
                sb.append(item.getTitle());
                sb.append(newline);
                sb.append(newline);
                sb.append(info.getSongTitle());
                radio.trackInfoTitle = sb.toString();
            } else {
                radio.trackInfoTitle = item.getTitle();
            }

            // The same builder is reused for the stats text, so it is emptied first.
            sb.delete(0, sb.length());
            // Any non-zero status reads as online. Example: status 1, 12 current, 9 unique
            // listeners gives "Status: online", then "Current Listeners: 12 (9 unique)". Peak, max
            // and bitrate lines follow, and the bitrate line ends without a separator.
            sb.append(info.getStatus() != 0 ? "Status: online" : "Status: offline");
            sb.append(newline);
            sb.append("Current Listeners: ");
            sb.append(info.getCurrentListeners()).append(" (").append(info.getUniqueListeners()).append(" unique)").append(newline);
            sb.append("Peak Listeners: ").append(info.getPeakListeners()).append(newline);
            sb.append("Max Listeners: ").append(info.getMaxListeners()).append(newline);
            sb.append("Bitrate: ").append(info.getBitrate());
            radio.trackInfoShoutcast = sb.toString();
        }

        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();

        radio.showingTrackInfo = true;
        radio.clearInfoTask();
        radio.showDialog(2); // track info dialog
    }
}
