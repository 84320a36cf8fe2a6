/*
 * Closes dialog 3, hides the refresh progress and drops the info task. It then fills the radio's
 * trackInfo fields from the item alone, with artist, album, year and stream status blank, and
 * shows dialog 2.
 */
package com.mivorio.dev253178.app305041;

final class TrackInfoFailureRunnable implements Runnable {
    final Radio44613 radio;
    final AudioItem item;

    TrackInfoFailureRunnable(Radio44613 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.hideRefreshProgress();
        this.radio.clearInfoTask();
        this.radio.trackInfoTitle = this.item.getTitle();
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.getDescription();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
