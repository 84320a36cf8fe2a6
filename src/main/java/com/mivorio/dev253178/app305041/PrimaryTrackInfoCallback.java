/*
 * Receives fetched metadata for one item and shows it. It removes dialog 3 and the progress, takes
 * the title and description from the item, copies artist, album and year from the result, clears
 * the info task and shows dialog 2.
 */
package com.mivorio.dev253178.app305041;

final class PrimaryTrackInfoCallback implements TrackInfoListener {
   final Radio44638 radio;
   final AudioItem item;

   PrimaryTrackInfoCallback(Radio44638 owner, AudioItem audioItem) {
      this.radio = owner;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.radio.removeDialog(3);
      this.radio.hideRefreshProgress();
      this.radio.trackInfoTitle = this.item.getTitle();
      // A null result blanks the three fields, so values from an earlier item are not shown.
      if(info != null) {
         this.radio.trackInfoArtist = info.getArtist();
         this.radio.trackInfoAlbum = info.getAlbum();
         this.radio.trackInfoYear = info.getYear();
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.getDescription();
      this.radio.showingTrackInfo = true;
      this.radio.clearInfoTask();
      this.radio.showDialog(2);
   }
}
