/*
 * Turns a TrackInfo result for one audio item into the activity's track-info fields and shows
 * dialog 2 after removing dialog 3. Title and description come from the item; artist, album and
 * year come from the info.
 */
package com.mivorio.dev137436.app217465;

final class Radio25437TrackInfoCallback implements TrackInfoCallback {
    Radio25437TrackInfoCallback(Radio25437 radio, AudioItem item) {
        this.activity = radio;
        this.item = item;
    }
    
    final Radio25437 activity;
    final AudioItem item;
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3); 
        this.activity.clearTrackInfo();
        
        this.activity.trackInfoTitle = this.item.title;
        // A null info leaves artist, album and year as empty strings, never null.
        if (info != null) {
            // Values from a non-null info are copied as they are, so a null field in it stays
            // null.
            this.activity.trackInfoArtist = info != null ? info.artist : "";
            this.activity.trackInfoAlbum = info != null ? info.album : "";
            this.activity.trackInfoYear = info != null ? info.year : "";
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
       
        this.activity.refreshTrackInfoViews(); 
        this.activity.showingTrackInfo = true;
        // resetTrackInfo runs after the fields are set and the views refreshed, the reverse of the
        // order in Radio25437ShowInfoTask.
        this.activity.resetTrackInfo();
        this.activity.showDialog(2);
    }
    
}
