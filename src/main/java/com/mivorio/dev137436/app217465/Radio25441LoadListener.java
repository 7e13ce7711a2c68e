/*
 * Forwards metadata results for one AudioItem to its Radio25441. Loaded stats go to showTrackInfo,
 * errors with code -3 or -1 store the error text in lastBadHtml, and every other code is ignored.
 */
package com.mivorio.dev137436.app217465;

final class Radio25441LoadListener implements MetadataTask.TrackCallback {
    final Radio25441 radio;
    final AudioItem item;
    
    Radio25441LoadListener(Radio25441 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void onLoaded(StreamStats stats) {
        radio.showTrackInfo(item, stats);
    }
    @Override
    public final void onError(String error, int httpCode) {
        switch(httpCode) {
        case -3:
        case -1:
            radio.lastBadHtml = error;
            break;
        default:
            break;
        }
    }
}
