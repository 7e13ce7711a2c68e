/*
 * Takes track info looked up for one audio item and shows it in the track info dialog of
 * Radio25440, replacing dialog 3.
 */
package com.mivorio.dev137436.app217465;

final class Radio25440TrackInfoCallback implements TrackInfoCallback {
	final Radio25440 radio;
	final AudioItem item;

	Radio25440TrackInfoCallback(final Radio25440 r, final AudioItem i) {
		radio = r;
		item = i;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
        radio.removeDialog(3);
	    radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
	    // A null result still opens the dialog, with empty artist, album and year, while title and
	    // description come from the item.
	    if (info != null) {
	    	radio.trackInfoArtist = info.artist;
	    	radio.trackInfoAlbum = info.album;
	    	radio.trackInfoYear = info.year;
       	} else {
       		radio.trackInfoArtist = "";
       		radio.trackInfoAlbum = "";
       		radio.trackInfoYear = "";
       		
       	}
	    radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
	    radio.showingTrackInfo = true;
	    // The layout refresh follows the flag update and precedes showing dialog 2.
	    radio.refreshTrackInfoLayout();
	    radio.showDialog(2);
	}	
}
