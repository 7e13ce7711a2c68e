/*
 * Keeps one CacheItem per url and answers queries about unknown urls with defaults: an empty item,
 * state NONE or an empty path. Every setter first creates the item it needs, and only status
 * changes reach the listener. writeTo and readFrom, and writeToParcel and CREATOR, must handle the
 * same fields in the same order: url, path, progress, downloaded, state name.
 */
package com.mivorio.dev137436.app217465;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.mivorio.dev137436.app217465.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * The cache items by url. The whole map travels as a Parcelable (to AudioCacheSaver, back from
 * AudioCacheLoader); writeTo and readFrom keep it in the cache file.
 */
public class AudioCacheMap implements CacheHelper, Parcelable {
	/**
	 * Stands for "no cache"; AudioCacheService replaces it before it records anything.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	/**
	 * Neither the file format nor the parcel carries the listener, so a loaded or unparceled map
	 * has none until setListener is called.
	 */
	private CacheListener listener;

	public AudioCacheMap() {
	}

	// The setters add an item for a url the map does not know yet.
	private CacheItem getOrAdd(final String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem(url);
			items.put(url, item);
		}
		return item;
	}

	@Override
	public CacheItem getCacheItem(final String url) {
		final CacheItem item = items.get(url);
		// An unknown url gets CacheItem.empty() rather than null and is not added to the map.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirPath() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.mivorio.dev137436.app217465/cache").getAbsolutePath();
	}

	@Override
	public void setListener(final CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(final String url, final int progress) {
		getOrAdd(url).progress = progress;
	}

	@Override
	public void setProgressStatus(final String url, final int progress, final CacheState state) {
		getOrAdd(url).progress = progress;
		// The listener sees the new status after the progress is already stored.
		setStatus(url, state);
	}

	@Override
	public void setStatus(final String url, final CacheState state) {
		getOrAdd(url).state = state;
		if (listener != null) {
			// Fires on every call, even when the state is unchanged.
			listener.onStatusChanged(url, state);
		}
	}

	@Override
	public void setItemPath(final String url, final String path) {
		getOrAdd(url).path = path;
	}

	@Override
	public void setDownloaded(final String url, final boolean downloaded) {
		getOrAdd(url).downloaded = downloaded;
	}

	@Override
	public boolean hasItem(final String url) {
		return items.containsKey(url);
	}

	@Override
	public boolean isCached(final String url) {
		final CacheItem item = items.get(url);
		// An item can exist without being cached, so hasItem can be true while this is false.
		return item != null && item.downloaded;
	}

	@Override
	public CacheState getStatus(final String url) {
		final CacheItem item = items.get(url);
		return item != null ? item.state : CacheState.NONE;
	}

	@Override
	public String getFilePath(final String url) {
		final CacheItem item = items.get(url);
		return item != null && item.path != null ? item.path : "";
	}

	@Override
	public String getFileName(final String url) {
		final String path = getFilePath(url);
		// For a path such as "/x/cache/ff_song.mp3" this gives "ff_song.mp3".
		return path.length() > 0 ? new File(path).getName() : "";
	}

	/**
	 * The url's hash keeps two tracks with the same file name on different servers apart.
	 */
	@Override
	public String createFilePath(final String url) {
		// toHexString prints a negative hash in two's complement; a hash of -1 becomes "ffffffff".
		// For a hash of 255 and a url ending in song.mp3, the name is "ff_song.mp3".
		final String name = Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
		return new File(getCacheDirPath(), name).getAbsolutePath();
	}

	public void writeTo(final DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (final CacheItem item : items.values()) {
			out.writeUTF(item.url);
			// writeUTF cannot take null, so a missing path is written as "". readFrom reads it
			// back as "", which getFilePath treats the same as null.
			out.writeUTF(item.path != null ? item.path : "");
			out.writeInt(item.progress);
			out.writeBoolean(item.downloaded);
			// readFrom's valueOf throws IllegalArgumentException on a name this enum lacks.
			out.writeUTF(item.state.name());
		}
	}

	public static AudioCacheMap readFrom(final DataInputStream in) throws IOException {
		final AudioCacheMap map = new AudioCacheMap();
		final int count = in.readInt();
		for (int i = 0; i < count; i++) {
			// If a url appears twice, the later record overwrites the fields of the same item.
			final CacheItem item = map.getOrAdd(in.readUTF());
			item.path = in.readUTF();
			item.progress = in.readInt();
			item.downloaded = in.readBoolean();
			item.state = CacheState.valueOf(in.readUTF());
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(items.size());
		for (final CacheItem item : items.values()) {
			dest.writeString(item.url);
			// Unlike writeTo, a null path stays null through the parcel.
			dest.writeString(item.path);
			dest.writeInt(item.progress);
			// Stored as 1 or 0; createFromParcel reads any nonzero value as true.
			dest.writeInt(item.downloaded ? 1 : 0);
			dest.writeString(item.state.name());
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(final Parcel in) {
			final AudioCacheMap map = new AudioCacheMap();
			final int count = in.readInt();
			for (int i = 0; i < count; i++) {
				final CacheItem item = map.getOrAdd(in.readString());
				item.path = in.readString();
				item.progress = in.readInt();
				item.downloaded = in.readInt() != 0;
				item.state = CacheState.valueOf(in.readString());
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(final int size) {
			return new AudioCacheMap[size];
		}
	};
}
