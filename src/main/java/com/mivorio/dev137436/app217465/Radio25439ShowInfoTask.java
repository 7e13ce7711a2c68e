/*
 * A Runnable that opens the track info dialog of Radio25439 for an item, filled only from its
 * title and description, with the remaining fields set to empty strings.
 */
package com.mivorio.dev137436.app217465;

final class Radio25439ShowInfoTask implements Runnable {
    final Radio25439 activity;
    final AudioItem item;

    Radio25439ShowInfoTask(Radio25439 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the state is reset before the fields are written, so dialog 2
        // shows no leftover values from an earlier track.
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        activity.refreshTrackInfoDisplay();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
