package com.mivorio.dev137436.app217465;

/**
 * <p>Shows the track info dialog once track information has been fetched.</p>
 */
final class Radio25436_TrackInfoCallback implements TrackInfoCallback {

	final Radio25436 radio;
	final AudioItem item;
	
	/**
	 * Constructs a new <em>Radio25436_TrackInfoCallback</em> instance.
	 * @param context A reference to a <em>Radio25436</em> instance
	 * @param item A reference to the subject of our callbacks.
	 */
	Radio25436_TrackInfoCallback(Radio25436 context, AudioItem item) {
		this.radio = context;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		// The title and description always come from the item. Only artist, album and year come
		// from trackInfo.
		radio.trackInfoTitle = item.title;
		if(trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			// A null trackInfo gives empty strings rather than nulls, so updateTrackInfo always
			// receives strings.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfo();
		// Set before showDialog so the flag is already true when the dialog appears.
		radio.showingTrackInfo = true;
		radio.interrupt();
		radio.showDialog(2);
	}
}
