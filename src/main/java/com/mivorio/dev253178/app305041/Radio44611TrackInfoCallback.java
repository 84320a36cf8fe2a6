package com.mivorio.dev253178.app305041;

/**
 * Track info listener for Radio44611.
 * Dismisses the loading dialog, populates track metadata,
 * and shows the track info dialog.
 */
final class Radio44611TrackInfoCallback implements TrackInfoListener {
    final Radio44611 radio;
    final AudioItem item;

    Radio44611TrackInfoCallback(Radio44611 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Dismisses the lookup dialog first, then fills every info field before the dialog text is
     * built.
     */
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3); // lookup progress dialog
        radio.hideRefreshing();

        radio.trackInfoTitle = item.getTitle();
        // A null result still opens the dialog, with blank artist, album and year.
        if (info != null) {
            radio.trackInfoArtist = info.getArtist();
            radio.trackInfoAlbum = info.getAlbum();
            radio.trackInfoYear = info.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Always cleared, so stream stats never appear with track metadata.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();

        // Set before showDialog; the dialog's cancel and click listeners clear it.
        radio.showingTrackInfo = true;
        radio.clearInfoTask();
        radio.showDialog(2); // track info dialog
    }
}
