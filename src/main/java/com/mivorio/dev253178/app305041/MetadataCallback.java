/*
 * Takes a track info fetch result for one Radio44645 item, fills the activity's track info fields
 * from it, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev253178.app305041;

final class MetadataCallback implements TrackInfoListener
{
   MetadataCallback(Radio44645 parent, AudioItem item)
   {
      _this = parent;
      itemCopy = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info)
   {
      _this.removeDialog(3);
      _this.dismissTrackInfoTask();
      _this.trackInfoTitle = itemCopy.getTitle();
      // A null result still opens dialog 2: artist, album and year become empty, while the title
      // and description come from the item itself.
      if (info != null)
      {
         _this.trackInfoArtist = info.getArtist();
         _this.trackInfoAlbum = info.getAlbum();
         _this.trackInfoYear = info.getYear();
      }
      else
      {
         _this.trackInfoArtist = "";
         _this.trackInfoAlbum = "";
         _this.trackInfoYear = "";
      }
      _this.trackInfoShoutcast = "";
      _this.trackInfoDescription = itemCopy.getDescription();
      _this.showingTrackInfo = true;
      _this.showDialog(2);
   }

   final Radio44645 _this;
   final AudioItem itemCopy;
}
