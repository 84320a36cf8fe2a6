/*
 * Receives stream info for an item and fills Radio44608's track-info fields before showing dialog
 * 2. The title combines the item's title with any current song title, and a listener summary is
 * built from the info, while artist, album and year are blanked. The playback UI is refreshed and
 * the position state saved before the dialog opens.
 */
package com.mivorio.dev253178.app305041;

final class TrackInfoCallback22 implements StreamInfoListener {
    final Radio44608 radio;
    final AudioItem item;
    
    TrackInfoCallback22(Radio44608 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    public final void onStreamInfo(StreamInfo info) {
    	radio.removeDialog(3);
    	radio.hideRefreshProgress();
        // The value is compared with StreamInfo.empty() by identity. Both missing cases keep only
        // the item title and an empty summary.
        if (info == null || info == StreamInfo.empty()) {
        	radio.trackInfoTitle = item.getTitle();
        	radio.trackInfoShoutcast = "";
        } else {
            String separator = System.getProperty("line.separator");
            // Two separators put a blank line between the item title and the song; an empty song
            // title leaves the item title alone.
            if (info.getSongTitle().length() > 0)
            	radio.trackInfoTitle = item.getTitle() + separator + separator + info.getSongTitle();
            else
            	radio.trackInfoTitle = item.getTitle();
            // Example: status 0 with 12 current and 9 unique listeners yields "Status: offline",
            // then "Current Listeners: 12 (9 unique)" on the next line.
            radio.trackInfoShoutcast =
                ((info.getStatus() != 0) ? "Status: online" : "Status: offline") +
                separator + "Current Listeners: " + info.getCurrentListeners() + " (" + info.getUniqueListeners() + " unique)" +
                separator + "Peak Listeners: " + info.getPeakListeners() +
                separator + "Max Listeners: " + info.getMaxListeners() +
                separator + "Bitrate: " + info.getBitrate();
        }
        
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
    	radio.trackInfoDescription = item.getDescription();
    	
    	radio.refreshPlaybackUi();
    	
        radio.showingTrackInfo = true;
        radio.savePositionState();
        radio.showDialog(2);
    }            
}
