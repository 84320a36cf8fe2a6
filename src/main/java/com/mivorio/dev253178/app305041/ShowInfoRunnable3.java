/*
 * Opens Radio44612's info dialog for an item with no fetched metadata. After closing dialog 3 and
 * clearing the loading and info state, it takes title and description from the item and blanks
 * artist, album, year and status text. It then sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev253178.app305041;

final class ShowInfoRunnable3 implements Runnable {
    final Radio44612 radio;
    final AudioItem item;

    ShowInfoRunnable3(Radio44612 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio44612.clearLoadingState(this.radio);
        Radio44612.resetInfoState(this.radio);
        this.radio.trackInfoTitle = this.item.getTitle();
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.getDescription();
        Radio44612.prepareTrackInfo(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
