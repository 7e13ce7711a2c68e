/*
 * Passes loaded StreamStats to Radio72911.showTrackInfo for its AudioItem. On an error, it keeps
 * the message in lastBadHtml only for levels -1 and -3 and ignores other levels.
 */
package com.mivorio.dev137436.app217465;

final class Radio72911TrackLoadListener implements MetadataTask.TrackCallback {
	final Radio72911 radio;
	final AudioItem audioItem;

	Radio72911TrackLoadListener(Radio72911 r, AudioItem i) { 
		radio = r;
		audioItem = i; 
	}

	@Override
	public final void onLoaded(StreamStats statsCallback) {
		radio.showTrackInfo(audioItem, statsCallback);
	}

	@Override
	public final void onError(String msgCallback, int level) {
		switch (level) {
		case -3:
		case -1:
			radio.lastBadHtml = msgCallback;
			break;
		default:
			break;
		}
	}
}
