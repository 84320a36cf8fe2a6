package com.mivorio.dev253178.app305041;

/** Handles displaying retrieved track info in dialog */
final class RadioTrackInfoHandler44620 implements TrackInfoListener
{

    /* Radio calling methods */
    Radio44620 radio;

    /* Audio Item to display */
    AudioItem item;


    /** Constructor, requires parent Radio and AudioItem */
    RadioTrackInfoHandler44620(Radio44620 host, AudioItem audioItem)
    {
        radio = host;
        item = audioItem;
    }


    // Shows track info dialog
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed first so it is gone before dialog 2 opens below.
        radio.removeDialog(3);
        radio.clearInfoTask();
        radio.trackInfoTitle = item.getTitle();
        // A null trackInfo still opens the dialog, with artist, album and year blank.
        if(trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.getArtist();
            radio.trackInfoAlbum = trackInfo.getAlbum();
            radio.trackInfoYear = trackInfo.getYear();
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.showingTrackInfo = true;
        // Every trackInfo field and showingTrackInfo is assigned before this call, so dialog 2
        // opens with the current values.
        radio.showDialog(2);
    }
}
