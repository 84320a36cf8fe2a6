/*
 * Fills Radio44457's track-info fields from a tag lookup result and shows dialog 2. Title and
 * description come from the item, artist, album and year come from the TrackInfo, and the stream
 * summary is blanked.
 */
package com.mivorio.dev253178.app305041;

final class TrackInfoListener2 implements TrackInfoListener {
    final Radio44457 radio;
    final AudioItem item;
    
    TrackInfoListener2(Radio44457 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

	public final void onTrackInfo(TrackInfo trackInfo) {
		
		// Dialog 3 is removed and the info task is cleared before any field is written.
		radio.removeDialog(3);
    	radio.clearInfoTask();

    	radio.trackInfoTitle = item.getTitle();
    	// A null result blanks artist, album and year instead of failing.
    	if (trackInfo != null) {
	    	radio.trackInfoArtist = trackInfo.getArtist();
	    	radio.trackInfoAlbum = trackInfo.getAlbum();
	    	radio.trackInfoYear = trackInfo.getYear();
    	} else {
    		radio.trackInfoArtist = "";
    		radio.trackInfoAlbum = "";
    		radio.trackInfoYear = "";    		
    	}
    	radio.trackInfoShoutcast = "";    	
    	radio.trackInfoDescription = item.getDescription();
    	
        radio.showingTrackInfo = true;
        radio.showDialog(2);        
	}        
}
