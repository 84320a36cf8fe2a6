package com.mivorio.dev253178.app305041;

final class ShowTrackInfoRunnable44616 implements Runnable
{
	ShowTrackInfoRunnable44616(Radio44616  radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Fills only title and description. Listeners are notified before the fields are set and
	 * before showingTrackInfo turns true, unlike TrackInfoCallback44616.
	 */
	public final void run()
	{
		radio.removeDialog(3);
		Radio44616.resetTrackInfo(radio);
		Radio44616.notifyTrackInfoChanged(radio);
		radio.trackInfoTitle = item.getTitle();
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();

		Radio44616.applyTrackInfoText(radio);

		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}

	private final AudioItem item;
	private final Radio44616 radio;
}
