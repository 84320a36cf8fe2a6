/*
 * Shows the track-info dialog for an item with no fetched metadata. It removes dialog 3, hides the
 * progress and clears the info task, then sets the title and description from the item, blanks the
 * other fields and shows dialog 2.
 */
package com.mivorio.dev253178.app305041;

final class PrimaryShowTrackInfoTask implements Runnable {
   final Radio44638 radio;
   final AudioItem item;

   PrimaryShowTrackInfoTask(Radio44638 owner, AudioItem audioItem) {
      this.radio = owner;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      this.radio.hideRefreshProgress();
      this.radio.clearInfoTask();
      this.radio.trackInfoTitle = this.item.getTitle();
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.getDescription();
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
