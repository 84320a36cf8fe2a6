/*
 * Takes a track's tags from a track-info task, closes dialog 3 and hides the refresh progress. It
 * fills the radio's trackInfo fields from the item and the tags, drops the info task and shows
 * dialog 2.
 */
package com.mivorio.dev253178.app305041;

final class TrackInfoResultHandler implements TrackInfoListener {
    final Radio44613 radio;
    final AudioItem item;

    TrackInfoResultHandler(Radio44613 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.hideRefreshProgress();
        this.radio.trackInfoTitle = this.item.getTitle();
        // A null result blanks artist, album and year, while TrackInfo.empty() passes its null
        // tags through.
        if (info != null) {
            this.radio.trackInfoArtist = info.getArtist();
            this.radio.trackInfoAlbum = info.getAlbum();
            this.radio.trackInfoYear = info.getYear();
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.getDescription();
        this.radio.showingTrackInfo = true;
        this.radio.clearInfoTask();
        this.radio.showDialog(2);
    }
}
