/*
 * Shows the track info dialog using only the item's own title and description, with the artist,
 * album, year and shoutcast fields blanked. It dismisses dialog 3, stops the refresh spinner,
 * fills the Radio25441 fields, calls prepareTrackInfo and then opens dialog 2.
 */
package com.mivorio.dev137436.app217465;

final class Radio25441ShowDefaultTrackInfo implements Runnable {
    final Radio25441 radio;
    final AudioItem item;

    Radio25441ShowDefaultTrackInfo(Radio25441 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.stopRefreshSpinner();
        radio.refreshTrackInfoDisplay();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.prepareTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
