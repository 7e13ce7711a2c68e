/*
 * Takes track info looked up for one audio item and shows it in the track info dialog of
 * Radio25443, replacing dialog 3.
 */
package com.mivorio.dev137436.app217465;

final class Radio25443TrackInfoCallback implements TrackInfoCallback {
	final Radio25443 radio;
	
	final AudioItem item;

	Radio25443TrackInfoCallback(Radio25443 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo result) {
		radio.removeDialog(3);
		radio.clearTrackInfoTask();
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year, while title and
		// description come from the item.
		if (result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		// The buttons update after showingTrackInfo is set, whereas the show-info task updates
		// them before filling the fields.
		radio.updateTrackInfoButtons();
		radio.showDialog(2);
	}
}
