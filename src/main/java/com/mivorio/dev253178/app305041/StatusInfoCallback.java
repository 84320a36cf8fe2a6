/*
 * Handles a stream info result for Radio44618. It removes dialog 3 and hides the refresh progress,
 * builds the title and a multi-line status text from the StreamInfo, clears artist, album and
 * year, and takes the description from the item. It then sets showingTrackInfo, resets the info
 * state and shows dialog 2.
 */
package com.mivorio.dev253178.app305041;

final class StatusInfoCallback implements StreamInfoListener {

    StatusInfoCallback(Radio44618 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    public final void onStreamInfo(StreamInfo info) {
        this.activity.removeDialog(3);
        this.activity.hideRefreshProgress();
        // A null result or the StreamInfo.empty() instance, checked by reference, gives just the
        // item title and an empty status text.
        if(info!=null&&info!=StreamInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            // A non-empty song title goes after the item title with a blank line in between; for
            // example "News" and "Weather" give "News", an empty line, "Weather".
            if(info.getSongTitle().length()>0) {
                this.activity.trackInfoTitle = this.item.getTitle()+newLine+newLine+info.getSongTitle();
            } else {
                this.activity.trackInfoTitle = this.item.getTitle();
            }

            StringBuilder stat = new StringBuilder();
            // Status 0 reads as offline and any other value as online; the listener counts and the
            // bitrate follow on separate lines.
            stat.append(info.getStatus()!=0 ? "Status: online" : "Status: offline");
            stat.append(newLine);
            stat.append("Current Listeners: ");
            stat.append(info.getCurrentListeners());
            stat.append(" (");
            stat.append(info.getUniqueListeners());
            stat.append(" unique)");
            stat.append(newLine);
            stat.append("Peak Listeners: ");
            stat.append(info.getPeakListeners());
            stat.append(newLine);
            stat.append("Max Listeners: ");
            stat.append(info.getMaxListeners());
            stat.append(newLine);
            stat.append("Bitrate: ");
            stat.append(info.getBitrate());
            this.activity.trackInfoShoutcast = stat.toString();
        } else {
            this.activity.trackInfoTitle = this.item.getTitle();

            this.activity.trackInfoShoutcast = "";
        }

        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoDescription = this.item.getDescription();

        this.activity.showingTrackInfo = true;
        this.activity.resetInfoState();
        this.activity.showDialog(2);
    }

    final Radio44618 activity;
    final AudioItem item;
}
