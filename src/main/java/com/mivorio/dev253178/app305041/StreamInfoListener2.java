/*
 * Builds the track-info fields for a stream item from a StreamInfo result and opens dialog 2,
 * after removing dialog 3 and clearing the old info. Artist, album and year are set to empty
 * strings on both paths.
 */
package com.mivorio.dev253178.app305041;

final class StreamInfoListener2
    implements StreamInfoListener
{

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // A null result, or the very StreamInfo.empty() instance (compared by identity), gives
        // only the item title and no status text.
        if(streaminfo != null && streaminfo != StreamInfo.empty())
        {
            String s1 = System.getProperty("line.separator");
            // With a song title, the title is the item title, a blank line, then the song title.
            if(streaminfo.getSongTitle().length() > 0)
                radio.trackInfoTitle = item.getTitle() + s1 + s1 + streaminfo.getSongTitle();
            else
                radio.trackInfoTitle = item.getTitle();
            // Any non-zero status reads as online. For example, status 1, 12 current listeners, 9
            // unique, peak 40, max 100 and bitrate 128 give these lines: "Status: online",
            // "Current Listeners: 12 (9 unique)", "Peak Listeners: 40", "Max Listeners: 100" and
            // "Bitrate: 128".
            radio.trackInfoShoutcast = (new StringBuilder()).append(streaminfo.getStatus() != 0 ? "Status: online" : "Status: offline").append(s1).append("Current Listeners: ").append(streaminfo.getCurrentListeners()).append(" (").append(streaminfo.getUniqueListeners()).append(" unique)").append(s1).append("Peak Listeners: ").append(streaminfo.getPeakListeners()).append(s1).append("Max Listeners: ").append(streaminfo.getMaxListeners()).append(s1).append("Bitrate: ").append(streaminfo.getBitrate()).toString();
        } else
        {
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

    final Radio44622 radio;
    final AudioItem item;

    StreamInfoListener2(Radio44622 radio44622, AudioItem audioitem)
    {
        radio = radio44622;
        item = audioitem;
    }
}
