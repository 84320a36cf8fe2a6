package com.mivorio.dev253178.app305041;

final class ShowInfoRunnable2 implements Runnable {
    final Radio44457 radio;
    final AudioItem item;
    
    ShowInfoRunnable2(Radio44457 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Shows only the item's own title and description, with every tag and stream field cleared.
     */
    public final void run() {
    	radio.removeDialog(3);
    	radio.clearInfoTask();
        radio.trackInfoTitle = item.getTitle();
    	radio.trackInfoArtist = "";
    	radio.trackInfoAlbum = "";
    	radio.trackInfoYear = "";    	
    	radio.trackInfoShoutcast = "";    	
    	radio.trackInfoDescription = item.getDescription();
    	
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }            
}
