/*
 * Shows the track info dialog using only what the item itself holds. It closes dialog 3 and the
 * progress indicator, resets the info state, takes the title and description from the item, blanks
 * the remaining fields, marks the info as showing and opens dialog 2.
 */
package com.mivorio.dev253178.app305041;

final class ResetInfoRunnable implements Runnable {

	ResetInfoRunnable(Radio44618 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

	public final void run() {
        this.activity.removeDialog(3);
        this.activity.hideRefreshProgress();
        this.activity.resetInfoState();
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }

    final Radio44618 activity;
    final AudioItem item;
}
