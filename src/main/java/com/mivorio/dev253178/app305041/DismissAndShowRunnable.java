/*
 * Removes dialog 3, hides progress and saves the position. It then fills the activity's track-info
 * fields from the item alone: title and description are set, and artist, album, year and stream
 * status are blanked. Finally it refreshes playback and shows dialog 2.
 */
package com.mivorio.dev253178.app305041;

final class DismissAndShowRunnable implements Runnable
{
  final Radio44623 radio;
  final AudioItem item;

  DismissAndShowRunnable(final Radio44623 activity, final AudioItem audioItem)
  {
    radio = activity;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.hideProgress();
    radio.savePosition();
    radio.trackInfoTitle = item.getTitle();
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.getDescription();
    radio.refreshPlayback();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
