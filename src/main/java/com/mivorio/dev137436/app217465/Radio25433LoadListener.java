/*
 * Hands the outcome of a metadata task for one audio item back to its Radio25433. Loaded
 * StreamStats are shown together with the item captured here, and failures are only recorded.
 */
package com.mivorio.dev137436.app217465;

final class Radio25433LoadListener
implements MetadataTask.TrackCallback
{
    final Radio25433 radio;
    final AudioItem audioItem;
    
    Radio25433LoadListener(final Radio25433 radio, final AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onLoaded(final StreamStats streamStats) {
        this.radio.showTrackInfo(this.audioItem, streamStats);
    }
    
    @Override
    public final void onError(final String message, final int code) {
        // Codes -1 and -3 store the message in lastBadHtml, and any other code leaves it
        // unchanged.
        switch (code) {
            case -1:
            case -3: {
                this.radio.lastBadHtml = message;
            }
            default: {
            }
        }
    }
}
