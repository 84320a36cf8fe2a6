package com.mivorio.dev253178.app305041;

final class TrackDetailsListener
    implements TrackInfoListener
{
  final Radio44623 radio;
  final AudioItem item;

  TrackDetailsListener(final Radio44623 activity, final AudioItem audioItem)
  {
    radio = activity;
    item = audioItem;
  }

  @Override
  public final void onDetailsLoaded(TrackInfo trackInfo)
  {
    radio.removeDialog(3);
    Radio44623.hideProgress(radio);
    radio.trackInfoTitle = item.getTitle();
    // A null result leaves artist, album and year blank rather than null.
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
    // Stream stats are cleared every time, so an earlier stream's text never reaches dialog 2.
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.getDescription();
    Radio44623.refreshPlayback(radio);
    radio.showingTrackInfo = true;
    Radio44623.savePosition(radio);
    radio.showDialog(2);
  }
}
