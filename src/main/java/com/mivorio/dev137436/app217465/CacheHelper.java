package com.mivorio.dev137436.app217465;

import com.mivorio.dev137436.app217465.CacheItem.CacheState;

/**
 * The audio cache: one CacheItem per sound url, with its file path, download progress, downloaded
 * flag and state. AudioCacheMap holds the items; AudioCacheService passes every call on to its map.
 */
public interface CacheHelper {
	/** The url's item, or CacheItem.empty() when the url has none. */
	CacheItem getCacheItem(String url);

	/**
	 * The folder the downloaded files go to. (Not getCacheDir: AudioCacheService is a Context, whose
	 * getCacheDir returns a File.)
	 */
	String getCacheDirPath();

	/** Told of every state change. */
	void setListener(CacheListener listener);

	void setProgress(String url, int progress);

	void setProgressStatus(String url, int progress, CacheState state);

	void setStatus(String url, CacheState state);

	void setItemPath(String url, String path);

	void setDownloaded(String url, boolean downloaded);

	boolean hasItem(String url);

	/** True when the url's file was downloaded completely. */
	boolean isCached(String url);

	/** The url's state, NONE when it has no item. */
	CacheState getStatus(String url);

	/** The url's file path, "" when none is set. */
	String getFilePath(String url);

	/** The name of the url's file, "" when no path is set. */
	String getFileName(String url);

	/** A new path in the cache folder for the url's file. */
	String createFilePath(String url);
}
