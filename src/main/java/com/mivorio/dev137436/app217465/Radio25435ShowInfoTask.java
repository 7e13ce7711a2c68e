/*
 * A Runnable that opens the track info dialog for an item using only its title and description,
 * with every other track field blanked.
 */
package com.mivorio.dev137436.app217465;

final class Radio25435ShowInfoTask implements Runnable {
     Radio25435ShowInfoTask(Radio25435 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override public final void run() {
        // Dialog 3 is removed and the old track data is cleared before the fields are filled, so
        // no field from an earlier track shows up in dialog 2.
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.refreshTrackInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
    
    final Radio25435 radio;
    final AudioItem item;
}
