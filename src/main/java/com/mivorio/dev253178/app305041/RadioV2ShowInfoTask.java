/*
 * Runnable that shows dialog 2 for one item using only its title and description. It first removes
 * dialog 3 and hides the refresh indicator. It blanks the artist, album, year and stream stats
 * fields and sets showingTrackInfo, all before showDialog(2) is called.
 */
package com.mivorio.dev253178.app305041;

final class RadioV2ShowInfoTask implements Runnable {
    final com.mivorio.dev253178.app305041.AudioItem item;
    final com.mivorio.dev253178.app305041.Radio44629 radio;
    
    RadioV2ShowInfoTask(Radio44629 r, com.mivorio.dev253178.app305041.AudioItem i) {
        radio = r;
        item = i;
    }
        

    @Override
    public void run() {
        radio.removeDialog(3);
        radio.hideRefreshing();
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
