/*
 * Shows track info for an item using only its own title and description. It closes dialog 3 and
 * the refresh progress, refreshes the playback UI, blanks the remaining fields, then sets the flag
 * and shows dialog 2.
 */
package com.mivorio.dev253178.app305041;

final class TrackInfoRunnable4 implements Runnable {
    final Radio44640 activity;
    final AudioItem item;

    TrackInfoRunnable4(Radio44640 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.hideRefreshProgress();
        // updatePlaybackUi runs here, before the track-info fields and showingTrackInfo are set
        // below.
        activity.updatePlaybackUi();

        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
