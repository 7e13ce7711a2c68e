/*
 * Receives the outcome of a metadata fetch for one audio item and passes it to the Radio25437
 * activity. A result is shown as track info, while an error is recorded only for two response
 * codes.
 */
package com.mivorio.dev137436.app217465;

final class Radio25437LoadListener implements MetadataTask.TrackCallback {
    Radio25437LoadListener(Radio25437 radio, AudioItem audioItem) {
        this.activity = radio;
        this.item = audioItem;
    }
    
    final Radio25437 activity;
    final AudioItem item;
    
   
    @Override
    public final void onLoaded(StreamStats result) {
        this.activity.showTrackInfo(this.item, result);        
    }

    @Override
    public final void onError(String message, int responseCode) {
        // Codes -3 and -1 store the message in the activity's lastBadHtml; any other code is
        // ignored and leaves the earlier value in place.
        switch (responseCode) {
            case -3:
            case -1:
                this.activity.lastBadHtml = message;
                break;
            default:
                break;
        }     
        
    }
}
