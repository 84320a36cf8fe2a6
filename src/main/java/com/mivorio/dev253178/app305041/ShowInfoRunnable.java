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
      // Shows only the item's title and description, with no lookup.
      _this.removeDialog(3);
      _this.dismissTrackInfoTask();
      // Unlike the callbacks, the dismiss timer starts before the fields are set.
      _this.startTrackInfoDismissTimer();
      _this.trackInfoTitle = itemCopy.getTitle();
      _this.trackInfoArtist = "";
      _this.trackInfoAlbum = "";
      _this.trackInfoYear = "";
      _this.trackInfoShoutcast = "";
      _this.trackInfoDescription = itemCopy.getDescription();
      _this.saveTrackInfo();
      _this.showingTrackInfo = true;
      _this.showDialog(2);
   }
   final AudioItem itemCopy;
   final Radio44644 _this;
}
