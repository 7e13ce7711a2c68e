/*
 * Handles a finished track info lookup. It closes dialog 3, clears the download, fills the
 * activity's track info fields and opens dialog 2. Title and description come from the AudioItem,
 * artist, album and year come from the TrackInfo or are empty when it is null, and the Shoutcast
 * field is always cleared.
 */
package com.mivorio.dev137436.app217465;

final class Radio72911TrackInfoListener implements TrackInfoCallback {
	final Radio72911 radio;
	final AudioItem audioItem;

	Radio72911TrackInfoListener(Radio72911 r, AudioItem i) { 
		radio = r;
		audioItem = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.cancelFileDownload();

		// show dialog ...
		radio.trackInfoTitle = audioItem.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.removeQuotes();
		radio.showingTrackInfo = true;
		radio.turnOffBrowsing();
		radio.showDialog(2);
	}
}
