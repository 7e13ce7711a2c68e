/*
 * Passes the outcome of a metadata task for one audio item back to its Radio25438. Loaded stats go
 * to showTrackInfo, and failures are only recorded.
 */
package com.mivorio.dev137436.app217465;

final class Radio25438LoadListener implements MetadataTask.TrackCallback {

    final Radio25438 this$0;
    final AudioItem item;

    Radio25438LoadListener(Radio25438 radio25438, AudioItem audioitem) {
        this.this$0 = radio25438;
        item = audioitem;
    }

    @Override
    public final void onLoaded(StreamStats streamstats) {
        this$0.showTrackInfo(item, streamstats);
    }

    @Override
    public final void onError(String s, int resultCode) {
    	// Codes -3 and -1 store the text in lastBadHtml, and every other code falls to the empty
    	// default.
    	switch (resultCode) {

    	case -3:
    	case -1:
	        this$0.lastBadHtml = s;
	    	break;

    	default:
    	    break;
    	}
    }
}
