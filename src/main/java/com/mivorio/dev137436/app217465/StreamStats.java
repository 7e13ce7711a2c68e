package com.mivorio.dev137436.app217465;

/**
 * Statistics of a live stream's server, in the field order of a SHOUTcast 7.html status page:
 * CURRENTLISTENERS, STREAMSTATUS, PEAKLISTENERS, MAXLISTENERS, UNIQUELISTENERS, BITRATE, SONGTITLE.
 */
public class StreamStats {
    private static final StreamStats EMPTY = new StreamStats(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /**
     * Not zero when the stream is online.
     */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    StreamStats(final int currentListeners, final int online, final int peakListeners, final int maxListeners,
            final int uniqueListeners, final int bitrate, final String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The "no statistics" sentinel, compared by identity.
     */
    public static StreamStats empty() {
        return EMPTY;
    }

    /**
     * Never null.
     */
    public String getSongTitle() {
        return this.songTitle;
    }
}
