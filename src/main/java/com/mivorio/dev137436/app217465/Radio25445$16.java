package com.mivorio.dev137436.app217465;

final class Radio25445$16 implements TrackInfoCallback {
	final Radio25445 this$0;
	final AudioItem val$item;

	Radio25445$16(Radio25445 radio, AudioItem item) {
		super();
		this.this$0 = radio;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		Radio25445.clearTrackInfoTask(this.this$0);
		Radio25445 activity = this.this$0;
		String value = this.val$item.title;
		activity.trackInfoTitle = value;
		// With a null result, artist, album and year are set to empty strings so an earlier
		// track's values aren't shown.
		if (trackInfo != null) {
			activity = this.this$0;
			value = trackInfo.artist;
			activity.trackInfoArtist = value;
			activity = this.this$0;
			value = trackInfo.album;
			activity.trackInfoAlbum = value;
			activity = this.this$0;
			value = trackInfo.year;
			activity.trackInfoYear = value;
		} else {
			activity = this.this$0;
			value = "";
			activity.trackInfoArtist = value;
			activity = this.this$0;
			value = "";
			activity.trackInfoAlbum = value;
			activity = this.this$0;
			value = "";
			activity.trackInfoYear = value;
		}

		activity = this.this$0;
		value = "";
		activity.trackInfoShoutcast = value;
		activity = this.this$0;
		value = this.val$item.description;
		activity.trackInfoDescription = value;
		Radio25445.resetTrackInfoScroll(this.this$0);
		// Set before showDialog(2) runs.
		this.this$0.showingTrackInfo = true;
		Radio25445.clearPendingTrackInfoItem(this.this$0);
		this.this$0.showDialog(2);
	}
}
