/*
 * Takes track info looked up for one audio item and shows it in the track info dialog of
 * Radio25435, replacing dialog 3.
 */
package com.mivorio.dev137436.app217465;

final class Radio25435TrackInfoCallback implements TrackInfoCallback {
     Radio25435TrackInfoCallback(Radio25435 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog: artist, album and year become empty strings, while
        // title and description come from the item.
        if(trackInfo == null) {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        else {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        // The shoutcast field is blank on both branches.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        // On this path the refresh runs after showingTrackInfo is set, just before dialog 2 opens.
        radio.refreshTrackInfo();
        radio.showDialog(2);
    }
    
    final Radio25435 radio;
    final AudioItem item;
}
