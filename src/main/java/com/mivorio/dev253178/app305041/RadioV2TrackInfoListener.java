/*
 * Receives track details for one item, removes dialog 3, hides the refresh indicator and shows
 * dialog 2 with showingTrackInfo set. Artist, album and year come from the TrackInfo, or are blank
 * when it is null. Title and description always come from the item, and the stream stats text is
 * cleared.
 */
package com.mivorio.dev253178.app305041;

final class RadioV2TrackInfoListener implements com.mivorio.dev253178.app305041.TrackInfoListener {
    final com.mivorio.dev253178.app305041.Radio44629 radio;
    final com.mivorio.dev253178.app305041.AudioItem item;
    
    RadioV2TrackInfoListener(Radio44629 r, AudioItem i)
    {
        radio = r;
        item = i;
    }

    @Override
    public void onTrackInfo(com.mivorio.dev253178.app305041.TrackInfo info) {
        radio.removeDialog(3);
        radio.hideRefreshing();
        radio.trackInfoTitle = item.getTitle();
        if (info != null) {
            radio.trackInfoArtist = info.getArtist();
            radio.trackInfoAlbum = info.getAlbum();
            radio.trackInfoYear = info.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
