/*
 * Stream-info callback for Radio44612. It closes dialog 3, clears the loading state, builds the
 * title and a multi-line status text from the StreamInfo, and blanks artist, album and year. It
 * then sets showingTrackInfo, resets the info state and opens dialog 2.
 */
package com.mivorio.dev253178.app305041;

final class InfoResultHandler implements StreamInfoListener {
    final Radio44612 radio;
    final AudioItem item;

    InfoResultHandler(Radio44612 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        this.radio.removeDialog(3);
        Radio44612.clearLoadingState(this.radio);
        // A null result, or the very object that StreamInfo.empty() returns, shows only the item
        // title and no status text.
        if (info == null || info == StreamInfo.empty()) {
            this.radio.trackInfoTitle = this.item.getTitle();
            this.radio.trackInfoShoutcast = "";
        } else {
            // The current song title follows the title after a blank line, using the platform line
            // separator.
            String sep = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                this.radio.trackInfoTitle = this.item.getTitle() + sep + sep + info.getSongTitle();
            } else {
                this.radio.trackInfoTitle = this.item.getTitle();
            }
            // A non-zero status reads as online. Example: status 1 with 12 current and 9 unique
            // listeners gives "Status: online", then "Current Listeners: 12 (9 unique)" on the
            // next line, followed by the peak, max and bitrate lines.
            this.radio.trackInfoShoutcast = (info.getStatus() != 0 ? "Status: online" : "Status: offline") + sep + "Current Listeners: " + info.getCurrentListeners() + " (" + info.getUniqueListeners() + " unique)" + sep + "Peak Listeners: " + info.getPeakListeners() + sep + "Max Listeners: " + info.getMaxListeners() + sep + "Bitrate: " + info.getBitrate();
        }
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoDescription = this.item.getDescription();
        Radio44612.prepareTrackInfo(this.radio);
        this.radio.showingTrackInfo = true;
        Radio44612.resetInfoState(this.radio);
        this.radio.showDialog(2);
    }
}
