package com.mivorio.dev137436.app217465;

/**
 * Tags read from a sound file; each may be null.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
