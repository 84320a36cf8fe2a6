/*
 * Handles a stream info lookup for Radio44628 and shows the result in dialog 2. A usable
 * StreamInfo adds the song title under the item title and builds a status and listener summary in
 * trackInfoShoutcast. A null result, or StreamInfo.empty(), leaves just the item title and an
 * empty summary. Artist, album and year are always blanked, the description comes from the item,
 * and the state is reset before showDialog(2).
 */
package com.mivorio.dev253178.app305041;

final class StreamInfoCallback3 implements StreamInfoListener
{
    final Radio44628 radio;
    final AudioItem item;
    
    StreamInfoCallback3(final Radio44628 radio44628, final AudioItem item) {
        this.radio = radio44628;
        this.item = item;
    }
    
    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        this.radio.removeDialog(3);
        this.radio.hideRefreshProgress();
        // != compares references, so only the very object returned by StreamInfo.empty() counts as
        // empty here.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            final String property = System.getProperty("line.separator");
            // Example: item "Jazz FM" with song "Blue" gives "Jazz FM", two line separators, then
            // "Blue". An empty song title leaves just "Jazz FM".
            if (streamInfo.getSongTitle().length() > 0) {
                this.radio.trackInfoTitle = this.item.getTitle() + property + property + streamInfo.getSongTitle();
            }
            else {
                this.radio.trackInfoTitle = this.item.getTitle();
            }
            String s;
            // Any nonzero status reads as online, and only 0 reads as offline.
            if (streamInfo.getStatus() != 0) {
                s = "Status: online";
            }
            else {
                s = "Status: offline";
            }
            // Example: listeners 12, unique 9, peak 40, max 100 and bitrate 128 give "Current
            // Listeners: 12 (9 unique)", "Peak Listeners: 40", "Max Listeners: 100" and "Bitrate:
            // 128" on separate lines, after the status line.
            final String trackInfoShoutcast = "Current Listeners: " + streamInfo.getCurrentListeners() + " (" + streamInfo.getUniqueListeners() + " unique)" + property + "Peak Listeners: " + streamInfo.getPeakListeners() + property + "Max Listeners: " + streamInfo.getMaxListeners() + property + "Bitrate: " + streamInfo.getBitrate();
            this.radio.trackInfoShoutcast = s + property + trackInfoShoutcast;
        }
        else {
            this.radio.trackInfoTitle = this.item.getTitle();
            this.radio.trackInfoShoutcast = "";
        }
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoDescription = this.item.getDescription();
        this.radio.showingTrackInfo = true;
        this.radio.resetTrackInfoState();
        this.radio.showDialog(2);
    }
}
