/*
 * Shows the track-info dialog for a stream item using fetched stream statistics. Usable statistics
 * append the song title to the item title and fill trackInfoShoutcast with a multi-line summary of
 * status, listener counts and bitrate; otherwise only the item title is shown and that field is
 * blank. Artist, album and year are blanked in both cases.
 */
package com.mivorio.dev253178.app305041;

final class SecondaryStreamStatsCallback implements StreamInfoListener {
   final Radio44639 radio;
   final AudioItem item;

   SecondaryStreamStatsCallback(Radio44639 owner, AudioItem audioItem) {
      this.radio = owner;
      this.item = audioItem;
   }

   @Override
   public final void onStreamInfo(StreamInfo stats) {
      this.radio.removeDialog(3);
      this.radio.hideRefreshProgress();
      // A null result and the StreamInfo.empty() instance, compared by reference, both count as no
      // data.
      if(stats != null && stats != StreamInfo.empty()) {
         String lineSeparator = System.getProperty("line.separator");
         // Example: item title Station A and song title Song B give Station A, a blank line, then
         // Song B.
         if(stats.getSongTitle().length() > 0) {
            this.radio.trackInfoTitle = this.item.getTitle() + lineSeparator + lineSeparator + stats.getSongTitle();
         } else {
            this.radio.trackInfoTitle = this.item.getTitle();
         }

         StringBuilder builder = new StringBuilder();
         String statusText;
         // Any non-zero status reads as online.
         if(stats.getStatus() != 0) {
            statusText = "Status: online";
         } else {
            statusText = "Status: offline";
         }

         String summary = builder.append(statusText).append(lineSeparator).append("Current Listeners: ").append(stats.getCurrentListeners()).append(" (").append(stats.getUniqueListeners()).append(" unique)").append(lineSeparator).append("Peak Listeners: ").append(stats.getPeakListeners()).append(lineSeparator).append("Max Listeners: ").append(stats.getMaxListeners()).append(lineSeparator).append("Bitrate: ").append(stats.getBitrate()).toString();
         this.radio.trackInfoShoutcast = summary;
      } else {
         this.radio.trackInfoTitle = this.item.getTitle();
         this.radio.trackInfoShoutcast = "";
      }

      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoDescription = this.item.getDescription();
      this.radio.showingTrackInfo = true;
      this.radio.updatePlaybackState();
      this.radio.showDialog(2);
   }
}
