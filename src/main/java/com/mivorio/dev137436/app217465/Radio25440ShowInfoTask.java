/*
 * A Runnable that opens the track info dialog of Radio25440 for an item from its title and
 * description, with every other field blanked.
 */
package com.mivorio.dev137436.app217465;

final class Radio25440ShowInfoTask implements Runnable {
	final Radio25440 radio;
	final AudioItem item;

	Radio25440ShowInfoTask(final Radio25440 r, final AudioItem i) {
		radio = r;
		item = i;
	}

	@Override
	public final void run() {
        // Dialog 3 goes first and the old data is cleared before filling, so no earlier track's
        // fields reach dialog 2.
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.refreshTrackInfoLayout();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
	
}
