/*
 * Shows dialog 2 on Radio44627 with only the item's title and description. It closes dialog 3 and
 * the refresh progress, resets the track info state, and blanks artist, album, year and stream
 * details. It sets showingTrackInfo just before the dialog opens.
 */
package com.mivorio.dev253178.app305041;

final class TrackInfoRunnable2 implements Runnable
{
    final Radio44627 radio;
    final AudioItem item;
    
    TrackInfoRunnable2(final Radio44627 radio44627, final AudioItem item) {
        this.radio = radio44627;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.hideRefreshProgress();
        // Unlike the callback, resetTrackInfoState runs here before the fields are filled.
        this.radio.resetTrackInfoState();
        this.radio.trackInfoTitle = this.item.getTitle();
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.getDescription();
        // Set before showDialog(2), so the flag is already true when the dialog is built.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
