/*
 * Relays one item's metadata lookup back to its Radio25439 activity. Loaded stream stats go to
 * showTrackInfo, and onError records only some failure text.
 */
package com.mivorio.dev137436.app217465;

final class Radio25439LoadListener implements MetadataTask.TrackCallback {
    final Radio25439 activity;
    final AudioItem item;

    Radio25439LoadListener(Radio25439 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamStats stats) {
        // The item passed in at construction is sent along, so the result stays tied to the item
        // that was looked up.
        activity.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String s, int i) {
        // Codes -3 and -1 keep the message as lastBadHtml. Code -2 and any other code are ignored.
        switch (i) {
            case -3:
            case -1:
                activity.lastBadHtml = s;
                break;

            case -2:
            default:
                return;
        }
    }
}
