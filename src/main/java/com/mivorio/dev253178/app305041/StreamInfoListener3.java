/*
 * Handles a stream-info result for one item. It removes dialog 3 and hides progress, then builds
 * the title and a multi-line status block from the info when there is any. Artist, album and year
 * are blanked and the description comes from the item. It then refreshes playback, saves the
 * position and shows dialog 2.
 */
package com.mivorio.dev253178.app305041;

final class StreamInfoListener3
    implements StreamInfoListener
{
  final Radio44623 radio;
  final AudioItem item;

  StreamInfoListener3(final Radio44623 activity, final AudioItem audioItem)
  {
    radio = activity;
    item = audioItem;
  }

  @Override
  public final void onStreamInfo(StreamInfo info)
  {
    radio.removeDialog(3);
    radio.hideProgress();
    // A null result, or the very instance StreamInfo.empty() returns, falls back to the plain item
    // title and an empty status block.
    if(info != null && info != StreamInfo.empty())
    {
      String lineSeparator = System.getProperty("line.separator");
      // A non-empty song title follows the item title after a blank line, e.g. "Station",
      // separator, separator, "Song".
      if(info.getSongTitle().length() > 0)
        radio.trackInfoTitle = (new StringBuilder()).append(item.getTitle()).append(lineSeparator).append(lineSeparator).append(info.getSongTitle()).toString();
      else
        radio.trackInfoTitle = item.getTitle();
      StringBuilder builder = new StringBuilder();
      String status;
      if(info.getStatus() != 0)
        status = "Status: online";
      else
        status = "Status: offline";
      // The block has one line each for status, listeners such as "Current Listeners: 12 (9
      // unique)", peak, max and bitrate, joined by the platform line separator.
      radio.trackInfoShoutcast = builder.append(status).append(lineSeparator).append("Current Listeners: ").append(info.getCurrentListeners()).append(" (").append(info.getUniqueListeners()).append(" unique)").append(lineSeparator).append("Peak Listeners: ").append(info.getPeakListeners()).append(lineSeparator).append("Max Listeners: ").append(info.getMaxListeners()).append(lineSeparator).append("Bitrate: ").append(info.getBitrate()).toString();
    } else
    {
      radio.trackInfoTitle = item.getTitle();
      radio.trackInfoShoutcast = "";
    }
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoDescription = item.getDescription();
    radio.refreshPlayback();
    radio.showingTrackInfo = true;
    radio.savePosition();
    radio.showDialog(2);
  }
}
