/*
 * Takes track info looked up for one audio item and shows it in the track info dialog of
 * Radio25439, after removing dialog 3.
 */
package com.mivorio.dev137436.app217465;

final class Radio25439TrackInfoCallback implements TrackInfoCallback {
    final Radio25439 activity;
    final AudioItem item;

    Radio25439TrackInfoCallback(Radio25439 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog: artist, album and year become empty strings, while
        // title and description come from the item.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is blank on both branches.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        // The display refresh here runs after showingTrackInfo is true, whereas the show-info task
        // refreshes before filling the fields.
        activity.refreshTrackInfoDisplay();
        activity.showDialog(2);
    }
}
