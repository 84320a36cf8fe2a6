package com.mivorio.dev253178.app305041;

final class PlayTrackRunnableAlt
    implements Runnable {

	PlayTrackRunnableAlt(Radio44642 radio, AudioItem item)
	{
		Radio = radio;
		Item = item;
	}
	
	/**
	 * Shows dialog 2 with only the item's title and description, leaving the other fields blank.
	 */
	public final void run()
	{
		Radio.removeDialog(3);
		Radio.clearTrackInfo();
		Radio.trackInfoTitle = Item.getTitle();
		Radio.trackInfoArtist = "";
		Radio.trackInfoAlbum = "";
		Radio.trackInfoYear = "";
		Radio.trackInfoShoutcast = "";
		Radio.trackInfoDescription = Item.getDescription();
		Radio.showingTrackInfo = true;
		Radio.showDialog(2);
	}

	final Radio44642 Radio;
	final AudioItem Item;
}
