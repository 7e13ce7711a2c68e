/*
 * Receives a track lookup result for the captured item and swaps dialog 3 for dialog 2. Title and
 * description come from the item. Artist, album and year come from the result, or are blanked when
 * it is null. Shoutcast is always blanked. The scroll is reset, showingTrackInfo is set and the
 * pending item is cleared before the dialog opens.
 */
package com.mivorio.dev137436.app217465;

final class Radio25445TrackInfoCallback implements TrackInfoCallback {
	final Radio25445 radio;
	final AudioItem val$item;

	Radio25445TrackInfoCallback(Radio25445 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The loading dialog and its task are cleared before any field is written.
		this.radio.removeDialog(3);
		Radio25445.clearTrackInfoTask(this.radio);
		Radio25445 activity = this.radio;
		String value = this.val$item.title;
		activity.trackInfoTitle = value;
		// With a null result, artist, album and year are set to empty strings so an earlier
		// track's values aren't shown.
		if (trackInfo != null) {
			activity = this.radio;
			value = trackInfo.artist;
			activity.trackInfoArtist = value;
			activity = this.radio;
			value = trackInfo.album;
			activity.trackInfoAlbum = value;
			activity = this.radio;
			value = trackInfo.year;
			activity.trackInfoYear = value;
		} else {
			activity = this.radio;
			value = "";
			activity.trackInfoArtist = value;
			activity = this.radio;
			value = "";
			activity.trackInfoAlbum = value;
			activity = this.radio;
			value = "";
			activity.trackInfoYear = value;
		}

		// The Shoutcast field is blank whether or not a result arrived.
		activity = this.radio;
		value = "";
		activity.trackInfoShoutcast = value;
		activity = this.radio;
		value = this.val$item.description;
		activity.trackInfoDescription = value;
		Radio25445.resetTrackInfoScroll(this.radio);
		// Set before showDialog(2) runs.
		this.radio.showingTrackInfo = true;
		Radio25445.clearPendingTrackInfoItem(this.radio);
		this.radio.showDialog(2);
	}
}
