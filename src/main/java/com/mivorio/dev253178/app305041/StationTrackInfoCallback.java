/*
 * Receives a track info lookup result for Radio44628. It closes dialog 3 and the refresh progress,
 * then fills the radio's track info fields from the item and the TrackInfo. It sets
 * showingTrackInfo, resets the track info state and shows dialog 2.
 */
package com.mivorio.dev253178.app305041;

final class StationTrackInfoCallback implements TrackInfoListener
{
    final Radio44628 radio;
    final AudioItem item;
    
    StationTrackInfoCallback(final Radio44628 radio44628, final AudioItem item) {
        this.radio = radio44628;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.hideRefreshProgress();
        this.radio.trackInfoTitle = this.item.getTitle();
        // A null result blanks artist, album and year, so values from an earlier lookup are not
        // shown.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.getArtist();
            this.radio.trackInfoAlbum = trackInfo.getAlbum();
            this.radio.trackInfoYear = trackInfo.getYear();
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Always blanked here, so stream details left from a stream lookup do not appear with
        // track info.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.getDescription();
        this.radio.showingTrackInfo = true;
        this.radio.resetTrackInfoState();
        this.radio.showDialog(2);
    }
}
