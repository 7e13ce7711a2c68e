package com.mivorio.dev137436.app217465;

/**
 * Shows only the item's own title and description and blanks every looked-up field.
 */
final class Radio72911ShowInfoRunnable implements Runnable {
	final Radio72911 radio;
	final AudioItem audioItem;

	Radio72911ShowInfoRunnable(Radio72911 r, AudioItem i) { 
		radio = r;
		audioItem = i;
	}

	@Override public final void run() {
		// close wait dialogs
		radio.removeDialog(3);
		// The finished lookup task is cleared before the info dialog opens.
		radio.cancelFileDownload();

		// show item only
		radio.turnOffBrowsing();
		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.removeQuotes();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
