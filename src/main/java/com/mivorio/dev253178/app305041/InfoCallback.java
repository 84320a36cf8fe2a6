/*
 * Receives stream info for one item, closes dialog 3 and the pending lookup, fills the parent's
 * track-info fields and then shows dialog 2. With usable info, the title gains the song title
 * after a blank line, and a status block lists listener counts and bitrate. Otherwise, only the
 * item's title is used.
 */
package com.mivorio.dev253178.app305041;

final class InfoCallback implements StreamInfoListener
{
   InfoCallback(Radio44644 parent, AudioItem item)
   {
      _this = parent;
      itemCopy = item;
   }

   @Override
   public final void onStreamInfo(StreamInfo streamInfo)
   {
      _this.removeDialog(3);
      _this.dismissTrackInfoTask();
      // Null and the shared empty instance, compared by identity, both count as no info.
      if ( (streamInfo != null) && (streamInfo != StreamInfo.empty()) )
      {
         String newLine = System.getProperty("line.separator");
         // For example, a title of Jazz and a song of Blue give Jazz, two line separators, then
         // Blue.
         if (streamInfo.getSongTitle().length() > 0)
         {
            _this.trackInfoTitle = itemCopy.getTitle() + newLine + newLine + streamInfo.getSongTitle();
         }
         else
         {
            _this.trackInfoTitle = itemCopy.getTitle();
         }
         // A status of 0 reads offline, and any other value reads online.
         _this.trackInfoShoutcast =  (streamInfo.getStatus() != 0 ? "Status: online" : "Status: offline") + newLine +
                                     "Current Listeners: " + streamInfo.getCurrentListeners() + " (" + streamInfo.getUniqueListeners() + " unique)" + newLine +
                                     "Peak Listeners: " + streamInfo.getPeakListeners() + newLine +
                                     "Max Listeners: " + streamInfo.getMaxListeners() + newLine +
                                     "Bitrate: " + streamInfo.getBitrate();
      }
      else
      {
         _this.trackInfoTitle = itemCopy.getTitle();
         _this.trackInfoShoutcast = "";
      }
      // Artist, album and year are blank for stream info in both branches.
      _this.trackInfoArtist = "";
      _this.trackInfoAlbum = "";
      _this.trackInfoYear = "";
      _this.trackInfoDescription = itemCopy.getDescription();
      // All fields are filled before dialog 2 is shown.
      _this.showingTrackInfo = true;
      _this.showDialog(2);
   }
   final AudioItem itemCopy;
   final Radio44644 _this;
}
