/*
 * Receives fetched stream info for one audio item, fills the host's track info fields from it, and
 * opens the info dialog. The host's dialog 3 is removed and its info task cleared first. Then
 * every field the dialog reads is set, showingTrackInfo is raised, and dialog 2 is shown.
 */
package com.mivorio.dev253178.app305041;

/** Handles displaying retrieved stream info in dialog */
final class StreamInfoCallback2 implements StreamInfoListener
{

    /* Reference to main class */
    Radio44620 radio;

    /* Item for which info will be retrieved */
    AudioItem item;


    /** Creates new instance */
    StreamInfoCallback2(Radio44620 host, AudioItem audioItem)
    {
        radio = host;
        item = audioItem;
    }


    // Shows stream info dialog
    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        radio.removeDialog(3);
        radio.clearInfoTask();
        // The != test compares references, so it matches only when the very object returned by
        // StreamInfo.empty() is passed.
        if(streamInfo != null && streamInfo != StreamInfo.empty())
        {
            String EOL = System.getProperty("line.separator");
            // With a song title, the dialog title becomes the item title, a blank line, then the
            // song title.
            if(streamInfo.getSongTitle().length() > 0)
                radio.trackInfoTitle = (item.getTitle() + EOL + EOL) + streamInfo.getSongTitle();
            else
                radio.trackInfoTitle = item.getTitle();
            String onlineStatus;
            if(streamInfo.getStatus() != 0)
                onlineStatus = "Status: online";
            else
                onlineStatus = "Status: offline";
            // Example: status 1, 12 listeners with 9 unique, peak 30, max 100 and bitrate 128 give
            // five lines from Status: online to Bitrate: 128, joined by the platform line
            // separator.
            radio.trackInfoShoutcast = ((((onlineStatus + EOL + "Current Listeners: " + streamInfo.getCurrentListeners()) + " (" + streamInfo.getUniqueListeners() + " unique)") + EOL + "Peak Listeners: " + streamInfo.getPeakListeners()) + EOL + "Max Listeners: " + streamInfo.getMaxListeners()) + EOL + "Bitrate: " + streamInfo.getBitrate();
        } else
        {
            radio.trackInfoTitle = item.getTitle();
            radio.trackInfoShoutcast = "";
        }
        // Artist, album and year are blank in both branches.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
