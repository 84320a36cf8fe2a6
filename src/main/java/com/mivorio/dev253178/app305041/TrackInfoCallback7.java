/*
 * Handles a track-info lookup result for one item. It closes dialog 3 and the refresh progress,
 * then copies title and description from the item and artist, album and year from the result.
 * After that it flags track info as showing, refreshes the playback UI and shows dialog 2.
 */
package com.mivorio.dev253178.app305041;

/**
 * Callback after stream track info polling. Updates the display with the result.
 *
 */
final class TrackInfoCallback7 implements TrackInfoListener {
    final Radio44640 activity;
    final AudioItem item;

    TrackInfoCallback7(Radio44640 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.hideRefreshProgress();
        activity.trackInfoTitle = item.getTitle();
        // A null result leaves artist, album and year as empty strings, so the dialog shows only
        // the title and description.
        if (info != null) {
            activity.trackInfoArtist = info.getArtist();
            activity.trackInfoAlbum = info.getAlbum();
            activity.trackInfoYear = info.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The server status text is always cleared, since this path carries no stream statistics.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();

        // The flag is raised before updatePlaybackUi and showDialog(2), so both see it set.
        activity.showingTrackInfo = true;
        activity.updatePlaybackUi();
        activity.showDialog(2);
    }
}
