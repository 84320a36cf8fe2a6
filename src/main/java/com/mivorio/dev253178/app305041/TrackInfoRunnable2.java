package com.mivorio.dev253178.app305041;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
 * text stay blank.
 */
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
        Radio44627.access$4200(this.radio);
        // Unlike the callback, access$5000 runs here before the fields are filled.
        Radio44627.access$5000(this.radio);
        this.radio.trackInfoTitle = this.item.getTitle();
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.getDescription();
        Radio44627.access$4600(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
