/*
 * Builds the info dialog text for one item from stream statistics on a Radio44630 activity. It
 * removes dialog 3 and hides the refresh progress. It fills the trackInfo fields, sets
 * showingTrackInfo and opens dialog 2. When stats is null or the very StreamInfo.empty() instance,
 * only the item's title and description are shown.
 */
package com.mivorio.dev253178.app305041;

final class RadioV3StatsListener implements StreamInfoListener {
    final Radio44630 radio;
    final AudioItem item;
    
    RadioV3StatsListener(Radio44630 r, AudioItem i)
    {
        radio = r;
        item = i;
    }

    @Override
    public void onStreamInfo(StreamInfo stats) {
        radio.removeDialog(3);
        radio.hideRefreshProgress();
        // The comparison with StreamInfo.empty() is by reference, not by equals.
        if (null != stats && stats != StreamInfo.empty()) {
            final String ln;
            ln = System.getProperty("line.separator");
            String status;
            // Status 0 means offline and any other value online; e.g. status 2, 5 current, 4
            // unique, 8 peak, 50 max and bitrate 64 give "Status: online", "Current Listeners: 5
            // (4 unique)", "Peak Listeners: 8", "Max Listeners: 50" and "Bitrate: 64" on separate
            // lines.
            if (stats.getStatus() != 0) {
                status = "Status: online";
            } else {
                status = "Status: offline";
            }
            StringBuilder sb = new StringBuilder();
            sb.append(status);
            sb.append(ln);
            sb.append("Current Listeners: ");
            sb.append(stats.getCurrentListeners());
            sb.append(" (");
            sb.append(stats.getUniqueListeners());
            sb.append(" unique)");
            sb.append(ln);
            sb.append("Peak Listeners: ");
            sb.append(stats.getPeakListeners());
            sb.append(ln);
            sb.append("Max Listeners: ");
            sb.append(stats.getMaxListeners());
            sb.append(ln);
            sb.append("Bitrate: ");
            sb.append(stats.getBitrate());
            
            // getSongTitle must not return null; an empty song title leaves the title as just the
            // item's title.
            if(stats.getSongTitle().length() > 0)
            {
                radio.trackInfoTitle = item.getTitle()+ln+ln+stats.getSongTitle();
            }
            else
            {
                radio.trackInfoTitle = item.getTitle();
            }
            radio.trackInfoShoutcast = sb.toString();
        } else {
            radio.trackInfoTitle = item.getTitle();
            radio.trackInfoShoutcast = "";
        }
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
