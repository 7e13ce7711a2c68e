/*
 * Passes the outcome of a metadata task for one audio item back to its Radio25434. Loaded stats go
 * to showTrackInfo, and failures are only recorded.
 */
package com.mivorio.dev137436.app217465;

final class Radio25434LoadListener implements MetadataTask.TrackCallback {
     Radio25434LoadListener(Radio25434 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onError(String parsedHtml, int error) {
        // Only codes -3 and -1 overwrite lastBadHtml, and any other code returns without effect.
        switch(error) {
        case -3:
        case -1:
            radio.lastBadHtml = parsedHtml;
        default:
            return;
        }
    }
    
    @Override
    public final void onLoaded(StreamStats result) {
        radio.showTrackInfo(item, result);
    }
    
    final Radio25434 radio;
    final AudioItem item;
}
