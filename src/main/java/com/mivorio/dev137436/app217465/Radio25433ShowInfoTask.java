/*
 * Runnable that shows the item's own title and description as track info, setting artist, year,
 * album and shoutcast to empty strings. It removes dialog 3, stops the lookup and refreshes views
 * before setting fields, then updates details, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev137436.app217465;

final class Radio25433ShowInfoTask
implements Runnable
{
    final Radio25433 radio;
    final AudioItem audioItem;
    
    Radio25433ShowInfoTask(final Radio25433 radio, final AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.stopTrackInfoLookup();
        this.radio.refreshPlayerViews();
        this.radio.trackInfoTitle = this.audioItem.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.audioItem.description;
        this.radio.updateTrackDetails();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
