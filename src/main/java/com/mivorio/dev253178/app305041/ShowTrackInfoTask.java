/*
 * Shows track info for an item using only its title and description. It first closes the progress
 * dialog and clears the pending info task.
 */
package com.mivorio.dev253178.app305041;

final class ShowTrackInfoTask implements Runnable {
	/** The radio we are part of */
	final Radio44456 radio;

	/** The item we're getting the info for */
	final AudioItem item;

	ShowTrackInfoTask(final Radio44456 owner, final AudioItem item) {
		radio = owner;
		this.item = item;
	}

	public final void run() {
		radio.removeDialog(RadioConstants.DialogId.PROGRESS_DIALOG);
		radio.clearInfoTask();
		radio.trackInfoTitle = item.getTitle();
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		// The fields are filled before showDialog so the dialog reads this item's values.
		radio.showingTrackInfo = true;
		radio.showDialog(RadioConstants.DialogId.TRACK_INFO_DIALOG);
	}
}
