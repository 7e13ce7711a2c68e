package com.mivorio.dev137436.app217465;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset sound, an http sound file, or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The names are the values of the screens' track type arrays.
     */
    public enum StreamType {
        ASSET,
        FILE,
        LIVE,
        PLAYLIST;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", StreamType.FILE);

    /**
     * An asset path relative to the playlist's folder, or an http url.
     */
    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public StreamType type;

    AudioItem(final String url, final String title, final String description, final StreamType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The shared "no item" sentinel; it is the same track as no real item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe: false when either item is null.
     */
    public static boolean areSame(final AudioItem a, final AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    public boolean isSameAs(final AudioItem other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        return this.type == other.type && this.url != null && this.url.length() > 0 && this.url.equals(other.url);
    }

    public boolean isAsset() {
        return this.type == StreamType.ASSET;
    }

    /**
     * Only http sound files can be downloaded into the cache.
     */
    public boolean isDownloadable() {
        return this.type == StreamType.FILE;
    }

    /**
     * True when the url points outside the app (a sound file or a live stream), so it can be
     * shared.
     */
    public boolean isRemote() {
        return this.type == StreamType.FILE || this.type == StreamType.LIVE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.url);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.artist);
        dest.writeString(this.album);
        dest.writeString(this.year);
        dest.writeString(this.type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), StreamType.FILE);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = StreamType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
