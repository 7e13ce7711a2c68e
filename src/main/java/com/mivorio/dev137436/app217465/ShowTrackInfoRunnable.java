/*
 * Shows the track-info dialog for an item using only its own title and description: it clears
 * artist, album, year and shoutcast, marks info as showing, closes dialog 3, ends the lookup and
 * opens dialog 2.
 */
package com.mivorio.dev137436.app217465;

final class ShowTrackInfoRunnable implements Runnable
{
	final Radio25442 radio;
	final AudioItem audioItem;

	ShowTrackInfoRunnable(Radio25442 radio, AudioItem audioItem)
	{
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.finishTrackInfoLookup();
		radio.showTrackInfoMenuButton();
		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
	    radio.trackInfoAlbum = "";
	    radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.setTrackInfoFavorited();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
