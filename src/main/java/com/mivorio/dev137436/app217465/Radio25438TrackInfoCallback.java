/*
 * Takes track info looked up for one audio item and shows it in the track info dialog of
 * Radio25438, replacing dialog 3.
 */
package com.mivorio.dev137436.app217465;

final class Radio25438TrackInfoCallback implements TrackInfoCallback {

    final Radio25438 this$0;
    final AudioItem item;

    Radio25438TrackInfoCallback(Radio25438 radio25438, AudioItem audioitem) {
        this.this$0 = radio25438;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.clearTrackInfoData();
        this$0.trackInfoTitle = item.title;
        // Without a result the dialog still opens, with empty artist, album and year, while title
        // and description still come from the item.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is blank on both branches.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.setMusicGenre();
        this$0.showingTrackInfo = true;
        // Here dismissTimeoutDialog runs after the fields and flag are set, whereas the show-info
        // task calls it before filling them.
        this$0.dismissTimeoutDialog();
        this$0.showDialog(2);
    }
}
