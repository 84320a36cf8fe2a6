/*
 * Handles a track info lookup for one item. It closes dialog 3 and the progress indicator, fills
 * the activity's info fields and shows dialog 2. The title and description always come from the
 * item, while artist, album and year come from the TrackInfo.
 */
package com.mivorio.dev253178.app305041;

final class TrackInfoCallback4 implements TrackInfoListener {

    TrackInfoCallback4(Radio44618 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.hideRefreshProgress();
        this.activity.trackInfoTitle = this.item.getTitle();
        // A null info blanks artist, album and year; the stream status text is always blank for
        // this kind of lookup.
        if(info!=null) {
            this.activity.trackInfoArtist = info.getArtist();
            this.activity.trackInfoAlbum = info.getAlbum();
            this.activity.trackInfoYear = info.getYear();
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();

        this.activity.showingTrackInfo = true;
        this.activity.resetInfoState();
        this.activity.showDialog(2);
    }

    final Radio44618 activity;
    final AudioItem item;
}
