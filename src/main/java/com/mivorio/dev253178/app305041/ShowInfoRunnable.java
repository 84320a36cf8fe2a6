/*
 * Shows dialog 2 for one item using only its title and description. It closes dialog 3 and the
 * pending lookup, blanks artist, album, year and stream status, then sets showingTrackInfo.
 */
package com.mivorio.dev253178.app305041;

final class ShowInfoRunnable implements Runnable
{
   ShowInfoRunnable(Radio44644 parent, AudioItem item)
   {
      _this = parent;
      itemCopy = item;
   }

   @Override
   public final void run()
   {
      _this.removeDialog(3);
      _this.dismissTrackInfoTask();
      _this.trackInfoTitle = itemCopy.getTitle();
      _this.trackInfoArtist = "";
      _this.trackInfoAlbum = "";
      _this.trackInfoYear = "";
      _this.trackInfoShoutcast = "";
      _this.trackInfoDescription = itemCopy.getDescription();
      _this.showingTrackInfo = true;
      _this.showDialog(2);
   }
   final AudioItem itemCopy;
   final Radio44644 _this;
}
