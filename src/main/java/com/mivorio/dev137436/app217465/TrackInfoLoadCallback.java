/*
 * Fills the radio's track-info fields from a lookup result and the audio item, then closes dialog
 * 3, ends the lookup and opens dialog 2.
 */
package com.mivorio.dev137436.app217465;

final class TrackInfoLoadCallback implements TrackInfoCallback
{
	final Radio25442 radio;
	final AudioItem audioItem;

	TrackInfoLoadCallback(Radio25442 radio, AudioItem audioItem)
	{
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo clue)
	{
		radio.removeDialog(3);
		radio.finishTrackInfoLookup();
		radio.trackInfoTitle = audioItem.title;
		// A null result leaves artist, album and year as empty strings, not null, the same as
		// ShowTrackInfoRunnable.
		if(clue != null)
		{
			radio.trackInfoArtist = clue.artist;
		    radio.trackInfoAlbum = clue.album;
		    radio.trackInfoYear = clue.year;
		}
		else
		{
			radio.trackInfoArtist = "";
		    radio.trackInfoAlbum = "";
		    radio.trackInfoYear = "";
		}
	    radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.setTrackInfoFavorited();
		radio.showingTrackInfo = true;
		radio.showTrackInfoMenuButton();
		radio.showDialog(2);
	}
}
