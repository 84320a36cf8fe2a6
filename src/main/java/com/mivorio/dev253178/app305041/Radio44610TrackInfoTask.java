/*
 * Fallback when no track lookup result is used. It dismisses the lookup progress dialog and the
 * refresh indicator, and clears the info task. It fills the track-info fields from the item alone,
 * leaving artist, album, year and stream text empty, then sets showingTrackInfo and shows dialog
 * 2, which reads those fields.
 */
package com.mivorio.dev253178.app305041;

final class Radio44610TrackInfoTask implements Runnable {
    final Radio44610 radio;
    final AudioItem item;

    Radio44610TrackInfoTask(Radio44610 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    public final void run() {
        radio.removeDialog(3); // lookup progress dialog
        radio.hideRefreshProgress();

        radio.clearInfoTask();
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();

        radio.showingTrackInfo = true;
        radio.showDialog(2); // track info dialog
    }
}
