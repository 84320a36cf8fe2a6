/*
 * Fills the activity's track-info fields from the audio item alone and leaves artist, album, year
 * and the Shoutcast text empty. It then replaces dialog 3 with dialog 2 and sets showingTrackInfo
 * to true.
 */
package com.mivorio.dev253178.app305041;

final class AltTrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio44622 radio;
    final AudioItem item;

    AltTrackInfoRunnable(Radio44622 radio44622, AudioItem audioitem)
    {
        radio = radio44622;
        item = audioitem;
    }
}
