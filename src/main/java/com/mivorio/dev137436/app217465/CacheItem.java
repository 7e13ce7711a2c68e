package com.mivorio.dev137436.app217465;

/**
 * One entry of the audio cache: where a track's file is kept and how far it got.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem("");

    public final String url;
    public String path = "";
    public int progress;
    /**
     * The cached file was completely downloaded.
     */
    public boolean downloaded;
    public CacheState state = CacheState.NONE;

    public CacheItem(final String url) {
        this.url = url;
    }

    /**
     * The entry returned when there is no cache to ask.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
