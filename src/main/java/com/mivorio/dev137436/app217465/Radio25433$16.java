package com.mivorio.dev137436.app217465;

final class Radio25433$16
implements TrackInfoCallback
{
    final Radio25433 radio;
    final AudioItem audioItem;
    
    Radio25433$16(final Radio25433 radio, final AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed and the lookup stopped before any fields change. Dialog 2 is shown
        // last, after the details and views are updated.
        this.radio.removeDialog(3);
        this.radio.stopTrackInfoLookup();
        this.radio.itemTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.radio.trackArtist = trackInfo.artist;
            this.radio.trackTitle = trackInfo.title;
            this.radio.trackAlbum = trackInfo.album;
        }
        else {
            this.radio.trackArtist = "";
            this.radio.trackTitle = "";
            this.radio.trackAlbum = "";
        }
        this.radio.trackComment = "";
        this.radio.itemDescription = this.audioItem.description;
        this.radio.updateTrackDetails();
        this.radio.trackInfoShown = true;
        this.radio.refreshPlayerViews();
        this.radio.showDialog(2);
    }
}
