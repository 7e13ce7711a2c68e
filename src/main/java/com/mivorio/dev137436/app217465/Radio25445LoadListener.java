/*
 * Passes the outcome of a metadata task for one audio item back to its Radio25445. Loaded stats go
 * to showTrackInfo together with the captured item.
 */
package com.mivorio.dev137436.app217465;

final class Radio25445LoadListener implements MetadataTask.TrackCallback {
	final Radio25445 radio;
	final AudioItem val$item;

	Radio25445LoadListener(Radio25445 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.val$item = item;
	}

	@Override
	public final void onLoaded(StreamStats stats) {
		this.radio.showTrackInfo(this.val$item, stats);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 store the message in lastBadHtml, and the empty default ignores
		// every other code.
		switch (code) {
			case -3:
			case -1:
				this.radio.lastBadHtml = message;
				break;
			default:
		}
	}
}
