/*
 * Passes the result of a metadata task for one AudioItem to Radio25446; successful stats go to
 * showTrackInfo.
 */
package com.mivorio.dev137436.app217465;

final class ItemLoadListener implements MetadataTask.TrackCallback {
	final AudioItem item;
	final Radio25446 radio;

	ItemLoadListener(Radio25446 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
    public final void onLoaded(StreamStats streamStats) {
        radio.showTrackInfo(this.item, streamStats);
    }

	@Override
    public final void onError(final String text, final int resultCode) {
		// Only codes -3 and -1 keep the error text in lastBadHtml; other codes are ignored.
		switch (resultCode) {
		case -3:
		case -1:
			this.radio.lastBadHtml = text;
			break;

		default:
			break;
		}
	}
}
