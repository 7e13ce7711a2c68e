/*
 * Runnable that swaps dialog 3 for dialog 2, filling Radio25446's track-info fields from the
 * AudioItem alone.
 */
package com.mivorio.dev137436.app217465;

final class ShowTrackDialogTask implements Runnable {
    final Radio25446 radio;
    final AudioItem item;

    ShowTrackDialogTask(Radio25446 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        radio.CombineTrackInfo();

        // The pending item is cleared before the fields below are assigned.
        radio.updateTrackInfoDialog();

        radio.trackInfoTitle = this.item.title;
        // Only the item's own title and description are shown; the other fields are blanked so
        // nothing from an earlier track remains.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;

        radio.ProcessTrackInfo();

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
