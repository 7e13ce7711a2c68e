/*
 * Shows looked-up track info for one AudioItem. It first dismisses dialog 3 and stops the spinner.
 * The title and description come from the item, while artist, album and year come from the info,
 * or are blank when the info is null. Every field is set before prepareTrackInfo, the display
 * refresh and showDialog(2) run.
 */
package com.mivorio.dev137436.app217465;

final class Radio25441TrackInfoCallback implements TrackInfoCallback {
    final Radio25441 radio;
    final AudioItem item;
    
    Radio25441TrackInfoCallback(Radio25441 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.stopRefreshSpinner();
        radio.trackInfoTitle = item.title;
        if(info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.prepareTrackInfo();
        radio.showingTrackInfo = true;
        radio.refreshTrackInfoDisplay();
        radio.showDialog(2);
    }
}
