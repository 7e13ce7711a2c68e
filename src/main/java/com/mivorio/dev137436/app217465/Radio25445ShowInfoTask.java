/*
 * Runnable that swaps dialog 3 for dialog 2 for the captured item, filling only its title and
 * description. It clears the activity's track info task and pending item first, blanks artist,
 * album, year and Shoutcast, resets the scroll, and sets showingTrackInfo before the dialog opens.
 */
package com.mivorio.dev137436.app217465;

final class Radio25445ShowInfoTask implements Runnable {
	final Radio25445 radio;
	final AudioItem val$item;

	Radio25445ShowInfoTask(Radio25445 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.val$item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 goes first, so it is never open alongside dialog 2.
		this.radio.removeDialog(3);
		Radio25445.clearTrackInfoTask(this.radio);
		Radio25445.clearPendingTrackInfoItem(this.radio);
		Radio25445 activity = this.radio;
		String value = this.val$item.title;
		activity.trackInfoTitle = value;
		activity = this.radio;
		value = "";
		activity.trackInfoArtist = value;
		activity = this.radio;
		value = "";
		activity.trackInfoAlbum = value;
		activity = this.radio;
		value = "";
		activity.trackInfoYear = value;
		activity = this.radio;
		value = "";
		activity.trackInfoShoutcast = value;
		activity = this.radio;
		value = this.val$item.description;
		activity.trackInfoDescription = value;
		Radio25445.resetTrackInfoScroll(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
