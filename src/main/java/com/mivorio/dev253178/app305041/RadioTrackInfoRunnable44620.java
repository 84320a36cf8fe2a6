package com.mivorio.dev253178.app305041;

/** Shows track info dialog with only the item's title and description */
final class RadioTrackInfoRunnable44620 implements Runnable
{

    /* Radio calling methods */
    Radio44620 radio;

    /* Audio Item to display */
    AudioItem item;


    /** Creates new instance using specified Radio and AudioItem */
    RadioTrackInfoRunnable44620(Radio44620 host, AudioItem audioItem)
    {
        radio = host;
        item = audioItem;
    }


    // Shows track info dialog with only the item's title and description
    @Override
    public final void run()
    {
        // Only title and description are filled. The other fields are cleared so nothing from a
        // previous item stays visible.
        radio.removeDialog(3);
        radio.clearInfoTask();
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.showingTrackInfo = true;
        // Fields are assigned before this call so dialog 2 opens with them.
        radio.showDialog(2);
    }
}
