/*
 * A Runnable that opens the track info dialog of Radio25438 for an item using only its title and
 * description, with artist, album, year and shoutcast blanked.
 */
package com.mivorio.dev137436.app217465;

final class Radio25438ShowInfoTask implements Runnable {

    final Radio25438 this$0;
    final AudioItem item;

    Radio25438ShowInfoTask(Radio25438 radio25438, AudioItem audioitem) {
        this.this$0 = radio25438;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed, the old data is cleared and dismissTimeoutDialog runs before any
        // field is written, so dialog 2 opens with this item's values only.
        this$0.removeDialog(3);
        this$0.clearTrackInfoData();
        this$0.dismissTimeoutDialog();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.setMusicGenre();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
