package com.mivorio.dev137436.app217465;

/**
 * Radio25438's cache sync reads the two cache settings under these names: isWifi is
 * CacheSettings.isCacheEnabled, canDownload is CacheSettings.isDownloadEnabled.
 */
public final class NetworkUtil {
	private NetworkUtil() {
	}

	public static boolean isWifi() {
		return CacheSettings.isCacheEnabled();
	}

	public static boolean canDownload() {
		return CacheSettings.isDownloadEnabled();
	}
}
