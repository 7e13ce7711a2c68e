/*
 * Callback that fills Radio25446's track-info fields from an AudioItem plus optional online
 * TrackInfo, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev137436.app217465;

final class ShowTrackInfoCallback implements TrackInfoCallback {
    final Radio25446 radio;
	final AudioItem item;

	ShowTrackInfoCallback(Radio25446 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo onlineInfo) {
	    radio.removeDialog(3);

	    radio.CombineTrackInfo();

		radio.trackInfoTitle = this.item.title;

		// A null result still shows the dialog, with artist, album and year blanked rather than
		// kept from a previous track.
		if (onlineInfo != null) {
			radio.trackInfoArtist = onlineInfo.artist;
			radio.trackInfoAlbum = onlineInfo.album;
			radio.trackInfoYear = onlineInfo.year;
		} else {
		    radio.trackInfoArtist = "";
		    radio.trackInfoAlbum = "";
		    radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;

		radio.ProcessTrackInfo();

		radio.showingTrackInfo = true;

		// The pending item is cleared once the fields above are set.
		radio.updateTrackInfoDialog();

		radio.showDialog(2);
	}
}
