package com.mivorio.dev137436.app217465;

import android.os.Environment;

/**
 * The cache's settings. The Radio screens' cache sync reads isCacheEnabled (downloaded files are
 * kept and checked on disk) and isDownloadEnabled (queued downloads that were cut off are started
 * again); AudioCacheService asks isStorageAvailable before it stores or deletes a file.
 */
public final class CacheSettings {
	private CacheSettings() {
	}

	public static boolean isCacheEnabled() {
		return true;
	}

	public static boolean isDownloadEnabled() {
		return true;
	}

	// The cache lives on external storage, so it can only be used while that is mounted.
	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
