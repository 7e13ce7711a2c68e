/*
 * Passes the outcome of a metadata task for one audio item back to its Radio25440, showing loaded
 * stats and recording failures.
 */
package com.mivorio.dev137436.app217465;

final class Radio25440LoadListener implements MetadataTask.TrackCallback {
	final Radio25440 radio;
	final AudioItem item;

	Radio25440LoadListener(final Radio25440 r, final AudioItem i) {
		radio = r;
		item = i;
	}

	@Override
	public final void onLoaded(final StreamStats stats) {
		radio.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(final String html, final int responseCode) {
		// Only codes -3 and -1 set lastBadHtml, and with no default branch, other codes do
		// nothing.
		switch (responseCode) {
	    case -3:
	    case -1:
	    	radio.lastBadHtml = html;
	    	break;
		}
	}
}
