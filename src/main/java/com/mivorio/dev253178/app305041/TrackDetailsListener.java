/*
 * Handles a track-info result for one item: the title and description come from the item, and
 * artist, album and year come from the result. The stream status block is cleared before playback
 * is refreshed, the position is saved and dialog 2 is shown.
 */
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
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    radio.removeDialog(3);
    radio.hideProgress();
    radio.trackInfoTitle = item.getTitle();
    // A null result blanks artist, album and year instead of keeping the previous values.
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
    radio.refreshPlayback();
    radio.showingTrackInfo = true;
    radio.savePosition();
    radio.showDialog(2);
  }
}
