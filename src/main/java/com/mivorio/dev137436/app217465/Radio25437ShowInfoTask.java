/*
 * Fills the activity's track-info fields from one audio item alone: title and description come
 * from the item, while artist, album, year and shoutcast are blank. It then removes dialog 3 and
 * shows dialog 2.
 */
package com.mivorio.dev137436.app217465;

final class Radio25437ShowInfoTask implements Runnable {
    Radio25437ShowInfoTask(Radio25437 radio, AudioItem item) {
        this.activity = radio;
        this.item = item;
    }
    
    final Radio25437 activity;
    final AudioItem item;
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        // Here resetTrackInfo runs before the fields are set, whereas Radio25437TrackInfoCallback
        // calls it after refreshing the views.
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
       
        // Views are refreshed from the fields before the flag is set and the dialog shown.
        this.activity.refreshTrackInfoViews(); 
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
