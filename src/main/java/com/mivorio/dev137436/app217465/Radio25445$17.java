package com.mivorio.dev137436.app217465;

final class Radio25445$17 implements Runnable {
	final Radio25445 this$0;
	final AudioItem val$item;

	Radio25445$17(Radio25445 radio, AudioItem item) {
		super();
		this.this$0 = radio;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Radio25445.clearTrackInfoTask(this.this$0);
		Radio25445.clearPendingTrackInfoItem(this.this$0);
		Radio25445 activity = this.this$0;
		String value = this.val$item.title;
		activity.trackInfoTitle = value;
		activity = this.this$0;
		value = "";
		activity.trackInfoArtist = value;
		activity = this.this$0;
		value = "";
		activity.trackInfoAlbum = value;
		activity = this.this$0;
		value = "";
		activity.trackInfoYear = value;
		activity = this.this$0;
		value = "";
		activity.trackInfoShoutcast = value;
		activity = this.this$0;
		value = this.val$item.description;
		activity.trackInfoDescription = value;
		Radio25445.resetTrackInfoScroll(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
