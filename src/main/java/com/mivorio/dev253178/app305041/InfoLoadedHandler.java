/*
 * Callback that turns fetched track info for one AudioItem into Radio44612's info dialog. It
 * closes dialog 3, clears the loading state, copies title and description from the item and
 * artist, album and year from the info, then sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev253178.app305041;

final class InfoLoadedHandler implements TrackInfoListener {
    final Radio44612 radio;
    final AudioItem item;

    InfoLoadedHandler(Radio44612 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        Radio44612.clearLoadingState(this.radio);
        this.radio.trackInfoTitle = this.item.getTitle();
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
        Radio44612.prepareTrackInfo(this.radio);
        this.radio.showingTrackInfo = true;
        Radio44612.resetInfoState(this.radio);
        this.radio.showDialog(2);
    }
}
