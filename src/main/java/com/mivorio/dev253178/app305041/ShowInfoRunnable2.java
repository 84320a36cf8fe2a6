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
     * Here access$5000 runs before the fields are filled.
     */
    public final void run() {
    	radio.removeDialog(3);
    	Radio44457.access$4200(radio);
        Radio44457.access$5000(radio);
        radio.trackInfoTitle = item.getTitle();
    	radio.trackInfoArtist = "";
    	radio.trackInfoAlbum = "";
    	radio.trackInfoYear = "";    	
    	radio.trackInfoShoutcast = "";    	
    	radio.trackInfoDescription = item.getDescription();
    	
    	Radio44457.access$4600(radio);
    	
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }            
}
