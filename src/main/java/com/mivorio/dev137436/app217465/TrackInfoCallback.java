package com.mivorio.dev137436.app217465;

/**
 * Receives the tags of a sound file, or null when none could be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
