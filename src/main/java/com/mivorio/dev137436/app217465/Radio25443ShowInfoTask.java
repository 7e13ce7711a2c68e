/*
 * A Runnable that opens the track info dialog of Radio25443 for an item from its title and
 * description alone.
 */
package com.mivorio.dev137436.app217465;

final class Radio25443ShowInfoTask implements Runnable {
	final Radio25443 radio;
	
	final AudioItem item;

	Radio25443ShowInfoTask(Radio25443 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed and the old task data is cleared before the fields are set, so
		// dialog 2 shows only this item's values.
		radio.removeDialog(3);
		radio.clearTrackInfoTask();
		radio.updateTrackInfoButtons();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
