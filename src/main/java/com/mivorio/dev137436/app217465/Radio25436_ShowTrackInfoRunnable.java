package com.mivorio.dev137436.app217465;

/**
 * <p>Shows the track info dialog with only the AudioItem's own title and description.</p>
 */
final class Radio25436_ShowTrackInfoRunnable implements Runnable {

	final Radio25436 radio;
	final AudioItem item;
	
	/**
	 * Constructs a new <em>Radio25436_ShowTrackInfoRunnable</em> instance.
	 * @param context A reference to a <em>Radio25436</em> instance
	 * @param item The AudioItem whose information is shown.
	 */
	Radio25436_ShowTrackInfoRunnable(Radio25436 context, AudioItem item) {
		this.radio = context;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.interrupt();
		// Fills the same fields as the callback does for a null trackInfo, but interrupt runs
		// before the fields are set.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfo();
		// Set before showDialog, as in the callback.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
