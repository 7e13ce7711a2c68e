/*
 * Passes the outcome of a metadata task for one audio item back to its Radio25443, showing loaded
 * stats and recording failures.
 */
package com.mivorio.dev137436.app217465;

import com.mivorio.dev137436.app217465.MetadataTask.TrackCallback;

final class Radio25443LoadListener implements TrackCallback {
	final Radio25443 radio;
	
	final AudioItem item;

	Radio25443LoadListener(Radio25443 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamStats result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String result, int loadType) {
		// Codes -3 and -1 store the text in lastBadHtml, and every other code is ignored.
		switch (loadType) {
			case -3 :
			case -1 :
				radio.lastBadHtml = result;
				break;
			default :
				break;
		}
	}
}
