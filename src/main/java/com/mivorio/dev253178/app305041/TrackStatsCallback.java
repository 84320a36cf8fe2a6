/*
 * Builds the track-info dialog from stream statistics: closes dialog 3, fills the title and a
 * multi-line status block, blanks artist, album and year, clears the info task and shows dialog 2.
 */
package com.mivorio.dev253178.app305041;

final class TrackStatsCallback implements StreamInfoListener {

	final AudioItem item;
	final Radio44643 radio;

	TrackStatsCallback(Radio44643 radio1, AudioItem audioitem) {
		radio = radio1;
		item = audioitem;
	}

	@Override
	public final void onStreamInfo(StreamInfo trackstats) {
		String s1;
		radio.removeDialog(3);
		// A null result or the StreamInfo.empty() object, compared by reference, gives just the
		// item title and no status text.
		if (trackstats != null && trackstats != StreamInfo.empty()) {
			String s = System.getProperty("line.separator");
			// A non-empty song title goes under the item title after an empty line: station, blank
			// line, song.
			if (trackstats.getSongTitle().length() > 0)
				radio.trackInfoTitle = (new StringBuilder())
						.append(item.getTitle()).append(s).append(s)
						.append(trackstats.getSongTitle()).toString();
			else
				radio.trackInfoTitle = item.getTitle();
			// Any nonzero status counts as online.
			if (trackstats.getStatus() != 0)
				s1 = "Status: online";
			else
				s1 = "Status: offline";
			radio.trackInfoShoutcast = (new StringBuilder()).append(s1)
					.append(s).append("Current Listeners: ")
					.append(trackstats.getCurrentListeners()).append(" (")
					.append(trackstats.getUniqueListeners()).append(" unique)").append(s)
					.append("Peak Listeners: ").append(trackstats.getPeakListeners())
					.append(s).append("Max Listeners: ")
					.append(trackstats.getMaxListeners()).append(s).append("Bitrate: ")
					.append(trackstats.getBitrate()).toString();
		} else {
			radio.trackInfoTitle = item.getTitle();
			radio.trackInfoShoutcast = "";
		}
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoDescription = item.getDescription();
		radio.showingTrackInfo = true;
		radio.clearInfoTask();
		radio.showDialog(2);
	}
}
