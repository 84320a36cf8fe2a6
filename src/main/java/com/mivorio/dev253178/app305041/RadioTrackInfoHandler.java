package com.mivorio.dev253178.app305041;

/** Handles displaying retrieved track info in dialog */
final class RadioTrackInfoHandler implements TrackInfoListener
{

    /* Radio calling methods */
    Radio44619 radio;

    /* Audio Item to display */
    AudioItem item;


    /** Constructor, requires parent Radio and AudioItem */
    RadioTrackInfoHandler(Radio44619 host, AudioItem audioItem)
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
        radio.hideRefreshProgress();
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
        radio.resetInfoState();
        // Every trackInfo field and showingTrackInfo is assigned before this call, so dialog 2
        // opens with the current values.
        radio.showDialog(2);
    }
}
