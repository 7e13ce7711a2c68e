/*
 * Receives the TrackInfo result for one AudioItem and fills the radio's track-info fields. Title
 * and description always come from the item, artist, year and album come from the result, and
 * shoutcast is cleared.
 */
package com.mivorio.dev137436.app217465;

final class Radio25433TrackInfoCallback
implements TrackInfoCallback
{
    final Radio25433 radio;
    final AudioItem audioItem;
    
    Radio25433TrackInfoCallback(final Radio25433 radio, final AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed and the lookup stopped before any fields change. Dialog 2 is shown
        // last, after the details and views are updated.
        this.radio.removeDialog(3);
        this.radio.stopTrackInfoLookup();
        this.radio.trackInfoTitle = this.audioItem.title;
        // A null result sets the three fields to empty strings, so values from an earlier lookup
        // are not shown.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoYear = trackInfo.year;
            this.radio.trackInfoAlbum = trackInfo.album;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoYear = "";
            this.radio.trackInfoAlbum = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.audioItem.description;
        this.radio.updateTrackDetails();
        this.radio.showingTrackInfo = true;
        // Views are refreshed here after every field and showingTrackInfo are set, unlike the task
        // that refreshes before the fields change.
        this.radio.refreshPlayerViews();
        this.radio.showDialog(2);
    }
}
