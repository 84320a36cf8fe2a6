/*
 * Fills the activity's track-info fields for one audio item from a TrackInfo result and opens
 * dialog 2, after removing dialog 3 and clearing the old info.
 */
package com.mivorio.dev253178.app305041;

final class AltTrackInfoListener
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.getTitle();
        // A null result still opens the dialog, with artist, album and year set to empty strings;
        // in both cases the title and description come from the item.
        if(trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.getArtist();
            radio.trackInfoAlbum = trackinfo.getAlbum();
            radio.trackInfoYear = trackinfo.getYear();
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio44622 radio;
    final AudioItem item;

    AltTrackInfoListener(Radio44622 radio44622, AudioItem audioitem)
    {
        radio = radio44622;
        item = audioitem;
    }
}
