/*
 * Keeps an in-memory map of audio download entries keyed by source URI, and runs each download,
 * cache save and cache load by starting a separate service with an intent. Requests arrive through
 * onStartCommand actions or through a bound caller using the public methods. The three inner
 * receivers take the other services' result broadcasts, update cacheStore and re-broadcast them
 * under this service's own AudioCache actions. cacheStore, savingFileName, loadingFileName,
 * loadedFileName and pendingFileName are shared between the request methods and the receivers.
 * onCreate must register the receivers before results can arrive, and onDestroy unregisters them
 * and then saves the loaded file.
 */
package com.mivorio.dev137436.app217465;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev137436.app217465.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheHelper {
	/**
	 * Every CacheHelper call is delegated to this map. It is set to null in onDestroy, which is
	 * why each wrapper checks for null, and it is replaced by the parcelled map from a LOADED
	 * broadcast.
	 */
	private CacheHelper cacheStore = new AudioCacheMap();
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private boolean saving;
	private boolean loading;
	/**
	 * Name of the save now running. saveCache refuses to start the same name again, and the saver
	 * receiver ignores results for any other name.
	 */
	private String savingFileName;
	private String loadingFileName;
	/**
	 * Stays empty until a LOADED broadcast arrives, so the first switchCache loads directly
	 * instead of saving first.
	 */
	private String loadedFileName = "";
	/**
	 * File to load once the save of the loaded file has finished, failed or been cancelled.
	 */
	private String pendingFileName = "";

	private final Handler handler = new Handler();
	private CacheListener listener;

	/**
	 * The exported/not-exported flag overload exists from API 33 (TIRAMISU). Not exported keeps
	 * other apps' broadcasts out of these receivers, and older releases take the two-argument
	 * form.
	 */
	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Sends the whole map to AudioCacheSaver as a parcelable extra, so cacheStore must really be
	 * an AudioCacheMap or the cast throws. The save counts as in flight until the saver receiver
	 * clears savingFileName.
	 */
	private void saveCache(final String fileName) {
		if (fileName == null || fileName.length() <= 0 || cacheStore == null ||
				fileName.equals(savingFileName)) {
			return;
		}

		final Intent intent = new Intent(this, AudioCacheSaver.class);
		intent.putExtra("com.mivorio.dev137436.app217465.extra.AUDIO_CACHE", (AudioCacheMap) cacheStore);
		intent.putExtra("com.mivorio.dev137436.app217465.extra.FILENAME", fileName);
		saving = true;
		savingFileName = fileName;
		startService(intent);
	}

	@Override
	public final CacheItem getCacheItem(final String fromUri) {
		// After onDestroy this falls back to an empty item, so callers get no null.
		return cacheStore != null ? cacheStore.getCacheItem(fromUri) : CacheItem.empty();
	}

	@Override
	public final String getCacheDirPath() {
		return cacheStore != null ? cacheStore.getCacheDirPath() : "";
	}

	@Override
	public final void setListener(final CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setProgress(final String fromUri, final int progress) {
		if (cacheStore != null) {
			cacheStore.setProgress(fromUri, progress);
		}
	}

	@Override
	public final void setProgressStatus(final String fromUri, final int progress, final CacheState state) {
		if (cacheStore != null) {
			cacheStore.setProgressStatus(fromUri, progress, state);
		}
	}

	@Override
	public final void setStatus(final String fromUri, final CacheState state) {
		if (cacheStore != null) {
			cacheStore.setStatus(fromUri, state);
		}
	}

	@Override
	public final void setItemPath(final String fromUri, final String path) {
		if (cacheStore != null) {
			cacheStore.setItemPath(fromUri, path);
		}
	}

	@Override
	public final void setDownloaded(final String fromUri, final boolean downloaded) {
		if (cacheStore != null) {
			cacheStore.setDownloaded(fromUri, downloaded);
		}
	}

	// Return true if download started or file is already in the cache
	public final boolean startDownload(final String fromUri, final boolean overwrite, final boolean autoplay) {
		// An empty or null URI, or a destroyed service, gives false without touching any state.
		if (cacheStore == null || fromUri == null || fromUri.length() <= 0) {
			return false;
		}

		// A cached entry is only reused if its file still exists on disk. If the file was removed
		// outside the cache, the code falls through and downloads it again into a new path.
		if (!overwrite && cacheStore.isCached(fromUri)) {
			final String toPath = cacheStore.getFilePath(fromUri);
			final File file = new File(toPath);

			if (file.exists()) {
				// Marks the entry READY and reports ALREADY_IN_CACHE with its path. No downloader
				// is started here, but true is still returned.
				cacheStore.setStatus(fromUri, CacheState.READY);
				final Intent intent = new Intent();
				intent.setAction("com.mivorio.dev137436.app217465.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev137436.app217465.extra.TO_PATH", toPath);
				intent.putExtra("com.mivorio.dev137436.app217465.extra.AUTOPLAY", autoplay);
				sendBroadcast(intent);
				return true;
			}
		}

		// storage must be available before the file can be stored
		if (!CacheSettings.isStorageAvailable()) {
			return false;
		}

		// The status is set only after the storage check, so an entry is never left QUEUED when
		// nothing will be downloaded.
		cacheStore.setStatus(fromUri, CacheState.QUEUED);

		// need to get the folder where downloaded files are stored
		final String dirPath = cacheStore.getCacheDirPath();
		final File dir = new File(dirPath);

		// make sure the directory structure exists
		dir.mkdirs();

		// The new path is stored on the entry first and then read back for TO_PATH, so the
		// downloader writes to the same path the map reports.
		final String filePath = cacheStore.createFilePath(fromUri);
		cacheStore.setItemPath(fromUri, filePath);
		final Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev137436.app217465.extra.TO_PATH", cacheStore.getFilePath(fromUri));
		intent.putExtra("com.mivorio.dev137436.app217465.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.mivorio.dev137436.app217465.extra.AUTOPLAY", autoplay);
		intent.putExtra("com.mivorio.dev137436.app217465.extra.OVERWRITE", overwrite);
		final ArrayList<String> mime = new ArrayList<String>();
		mime.add("text/html");
		intent.putStringArrayListExtra("com.mivorio.dev137436.app217465.extra.UNACCEPTABLE_MIME_TYPES", mime);
		startService(intent);
		return true;
	}

	/**
	 * Sent when there is no specific message; FILE is empty, so listeners cannot tell which item
	 * failed.
	 */
	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app217465.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app217465.extra.FILE", "");
		sendBroadcast(intent);
	}

	/**
	 * The status goes out as the enum's name() string, so receivers must compare it with
	 * CacheState names.
	 */
	final void broadcastStatus(final String fromUri, final CacheState state) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app217465.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app217465.extra.STATUS", state.name());
		intent.putExtra("com.mivorio.dev137436.app217465.extra.FILE", fromUri);
		sendBroadcast(intent);
	}

	@Override
	public final boolean hasItem(final String url) {
		return cacheStore != null ? cacheStore.hasItem(url) : false;
	}

	@Override
	public final boolean isCached(final String url) {
		return cacheStore != null ? cacheStore.isCached(url) : false;
	}

	@Override
	public final CacheState getStatus(final String url) {
		return cacheStore != null ? cacheStore.getStatus(url) : CacheState.NONE;
	}

	@Override
	public final String getFilePath(final String url) {
		return cacheStore != null ? cacheStore.getFilePath(url) : "";
	}

	@Override
	public final String getFileName(final String url) {
		return cacheStore != null ? cacheStore.getFileName(url) : "";
	}

	@Override
	public final String createFilePath(final String url) {
		return cacheStore != null ? cacheStore.createFilePath(url) : "";
	}

	/**
	 * A repeat request for a load already running is dropped. Starting a load for the pending file
	 * clears pendingFileName so it is not loaded twice.
	 */
	final void loadCache(final String fileName) {
		if (fileName == null || fileName.length() <= 0 || cacheStore == null ||
				fileName.equals(loadingFileName)) {
			return;
		}

		final Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.mivorio.dev137436.app217465.extra.FILENAME", fileName);
		loading = true;
		loadingFileName = fileName;
		startService(intent);

		if (fileName.equals(pendingFileName)) {
			pendingFileName = "";
		}
	}

	/**
	 * Three cases. With nothing loaded, the file is loaded at once. With a different file loaded,
	 * the current one is saved first and the new one is loaded when the save result arrives. With
	 * the same file, any queued switch is dropped. Example: "a.dat" loaded, switchCache("b.dat")
	 * sets pending to "b.dat" and saves "a.dat", and the saver's SAVED, CANCELLED or ERROR for
	 * "a.dat" then calls loadCache("b.dat"). cacheFile must not be null.
	 */
	public final void switchCache(final String cacheFile) {
		if (cacheFile.length() <= 0) {
			return;
		}

		if (loadedFileName == null || loadedFileName.length() == 0) {
			loadCache(cacheFile);   // no cache loaded, just load the one we need
		} else if (!cacheFile.equals(loadedFileName)) {
			pendingFileName = cacheFile;
			saveCache(loadedFileName);
		} else {
			pendingFileName = "";
		}
	}

	public final void cancelDownload(final String fromUri) {
		if (cacheStore == null || fromUri == null || fromUri.length() <= 0) {
			return;
		}

		// Only a DOWNLOADING entry gets a cancel request; an entry still QUEUED is left as it is.
		final CacheState state = cacheStore.getStatus(fromUri);
		if (state == CacheState.DOWNLOADING) {
			// Explicit CANCEL action aimed at FileDownloader, carrying the URI of the download to
			// stop.
			final Intent service = new Intent("com.mivorio.dev137436.app217465.FileDownloader.action.CANCEL", null,
					getApplicationContext(), FileDownloader.class);
			service.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", fromUri);
			startService(service);
		}
	}

	// Return false if the cache or storage is unavailable or the item isn't cached
	public final boolean deleteFile(final String fromUri) {
		if (cacheStore == null || fromUri == null || fromUri.length() <= 0) {
			return false;
		}

		if (!CacheSettings.isStorageAvailable() || !cacheStore.isCached(fromUri)) {
			return false;
		}

		// With no stored path there is nothing on disk, so this counts as success without any
		// change.
		final String toPath = cacheStore.getFilePath(fromUri);
		if (toPath == null || toPath.length() <= 0) {
			return true;
		}

		final File file = new File(toPath);
		// The file is already gone, so the entry is reset to not downloaded and READY and true is
		// returned. No DELETED broadcast is sent in this case.
		if (!file.exists()) {
			cacheStore.setDownloaded(fromUri, false);
			cacheStore.setStatus(fromUri, CacheState.READY);
			return true;
		}

		// Deletion runs in FileDeleteTask and true is returned before it ends. The result arrives
		// later as a DELETED or ERROR broadcast. cacheStore is checked again in the callback
		// because onDestroy may have cleared it meanwhile.
		new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
			@Override
			public final void onResult(boolean ok) {
				if (ok) {
					if (cacheStore != null) {
						cacheStore.setDownloaded(fromUri, false);
						cacheStore.setStatus(fromUri, CacheState.READY);
					}
					final Intent intent = new Intent();
					intent.setAction("com.mivorio.dev137436.app217465.AudioCache.broadcast.DELETED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", fromUri);
					intent.putExtra("com.mivorio.dev137436.app217465.extra.TO_PATH", toPath);
					sendBroadcast(intent);
				} else {
					// The error text names the path that could not be removed, while FILE carries
					// the URI.
					final String errMessage = getString(R.string.unable_to_delete_file, toPath);
					final Intent intent = new Intent();
					intent.setAction("com.mivorio.dev137436.app217465.AudioCache.broadcast.ERROR");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev137436.app217465.extra.ERROR_MESSAGE", errMessage);
					intent.putExtra("com.mivorio.dev137436.app217465.extra.FILE", fromUri);
					sendBroadcast(intent);
				}
			}
		}).execute(toPath);
		return true;
	}

	final void broadcastCancelled(final String fileName) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app217465.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app217465.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Each bind returns a new binder wrapping this service, through which callers use the
		// public methods directly.
		final ServiceBinder<AudioCacheService> binder =
				new ServiceBinder<AudioCacheService>(this);
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind, not onBind, when clients bind again after
		// all have unbound.
		return true;
	}

	@Override
	public void onCreate() {
		IntentFilter ifa;

		// A new map replaces a missing one or the shared EMPTY sentinel, so status changes are
		// never written into the sentinel.
		if (cacheStore == null || cacheStore == AudioCacheMap.EMPTY) {
			cacheStore = new AudioCacheMap();
		}

		// Every status change in the map becomes a STATUS_CHANGE broadcast and is passed to the
		// bound listener. The loader receiver installs the same wrapper on each newly loaded map.
		cacheStore.setListener(new CacheListener() {
			@Override
			public final void onStatusChanged(final String uri, final CacheState state) {
				broadcastStatus(uri, state);

				if (listener != null) {
					listener.onStatusChanged(uri, state);
				}
			}
		});

		// These null checks keep a second onCreate from registering a receiver twice.
		if (downloaderReceiver == null) {
			ifa = new IntentFilter("com.mivorio.dev137436.app217465.FileDownloader.broadcast.DOWNLOADED");
			ifa.addAction("com.mivorio.dev137436.app217465.FileDownloader.broadcast.DOWNLOADING");
			ifa.addAction("com.mivorio.dev137436.app217465.FileDownloader.broadcast.CANCELLED");
			ifa.addAction("com.mivorio.dev137436.app217465.FileDownloader.broadcast.ERROR");
			ifa.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, ifa);
			}
		}

		if (saverReceiver == null) {
			ifa = new IntentFilter("com.mivorio.dev137436.app217465.AudioCacheSaver.broadcast.SAVED");
			ifa.addAction("com.mivorio.dev137436.app217465.AudioCacheSaver.broadcast.CANCELLED");
			ifa.addAction("com.mivorio.dev137436.app217465.AudioCacheSaver.broadcast.ERROR");
			ifa.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, ifa);
				// Registration resets the save state, so no earlier save name blocks new saves.
				saving = false;
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			ifa = new IntentFilter("com.mivorio.dev137436.app217465.AudioCacheLoader.broadcast.LOADED");
			ifa.addAction("com.mivorio.dev137436.app217465.AudioCacheLoader.broadcast.CANCELLED");
			ifa.addAction("com.mivorio.dev137436.app217465.AudioCacheLoader.broadcast.ERROR");
			ifa.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, ifa);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	@Override
	public void onDestroy() {
		// The receivers are unregistered before the final save, so this service never sees that
		// save's result.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			// Clearing savingFileName before the final saveCache means a save still running for
			// the same name does not block it. If nothing was ever loaded, loadedFileName is empty
			// and nothing is saved.
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}

		saveCache(loadedFileName);

		if (cacheStore != null) {
			cacheStore.setListener(null);
		}

		// From here every wrapper method returns its fallback value.
		cacheStore = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each action string selects one branch. START and SET_ITEM do nothing beyond starting the
		// service, and an unknown action is ignored.
		final String action = intent.getAction();

		if (action.equals("com.mivorio.dev137436.app217465.AudioCache.action.START")) {
		} else if (action.equals("com.mivorio.dev137436.app217465.AudioCache.action.SAVE_CACHE")) {
			String cacheFile = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.FILENAME");

			if (cacheFile == null || cacheFile.length() == 0) {
				// SAVE_CACHE and LOAD_CACHE without a FILENAME extra use the same default file, so
				// a save and a later load with no name meet.
				cacheFile = "com.mivorio.dev137436.app217465_cache.dat";
			}

			saveCache(cacheFile);
		} else if (action.equals("com.mivorio.dev137436.app217465.AudioCache.action.LOAD_CACHE")) {
			String cacheFile = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.FILENAME");

			if (cacheFile == null || cacheFile.length() == 0) {
				cacheFile = "com.mivorio.dev137436.app217465_cache.dat";
			}

			loadCache(cacheFile);
		} else if (action.equals("com.mivorio.dev137436.app217465.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.mivorio.dev137436.app217465.AudioCache.action.DOWNLOAD")) {
			final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app217465.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app217465.extra.AUTOPLAY", false);
			startDownload(fromUri, overwrite, autoplay);
		} else if (action.equals("com.mivorio.dev137436.app217465.AudioCache.action.DELETE")) {
			final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.FROM_URI");
			deleteFile(fromUri);
		}

		// Android will not restart this service after killing it, so pending intents are not
		// redelivered.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Turns FileDownloader results into entry states and AudioCache broadcasts. Results for URIs
	 * not in the current map are dropped, for example after a cache switch replaced the map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// This test is a separate if, not part of the chain below, so a DOWNLOADING intent
			// also goes through the other checks, which do not match it.
			if ("com.mivorio.dev137436.app217465.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.FROM_URI");

				if (fromUri == null || fromUri.length() <= 0 || !cacheStore.hasItem(fromUri)) {
					return;
				}

				final String toPath = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.TO_PATH");
				cacheStore.setStatus(fromUri, CacheState.DOWNLOADING);
				// bubble up the notification
				final Intent ni = new Intent();
				ni.setAction("com.mivorio.dev137436.app217465.AudioCache.broadcast.DOWNLOADING");
				ni.addCategory(Intent.CATEGORY_DEFAULT);
				ni.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", fromUri);
				ni.putExtra("com.mivorio.dev137436.app217465.extra.TO_PATH", toPath);
				sendBroadcast(ni);
			}

			if ("com.mivorio.dev137436.app217465.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.FROM_URI");

				if (fromUri == null || fromUri.length() <= 0 || !cacheStore.hasItem(fromUri)) {
					return;
				}

				final String toPath = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.TO_PATH");
				// The downloaded flag is set before the DOWNLOADED status, so code reacting to the
				// status change already sees the flag.
				cacheStore.setDownloaded(fromUri, true);
				cacheStore.setStatus(fromUri, CacheState.DOWNLOADED);
				final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app217465.extra.AUTOPLAY", false);
				// bubble up the notification
				final Intent ni = new Intent();
				ni.setAction("com.mivorio.dev137436.app217465.AudioCache.broadcast.DOWNLOADED");
				ni.addCategory(Intent.CATEGORY_DEFAULT);
				ni.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", fromUri);
				ni.putExtra("com.mivorio.dev137436.app217465.extra.TO_PATH", toPath);
				ni.putExtra("com.mivorio.dev137436.app217465.extra.AUTOPLAY", autoplay);
				sendBroadcast(ni);
			} else if ("com.mivorio.dev137436.app217465.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.FROM_URI");

				if (fromUri == null || fromUri.length() <= 0 || !cacheStore.hasItem(fromUri)) {
					return;
				}

				cacheStore.setStatus(fromUri, CacheState.CANCELLED);
			} else if ("com.mivorio.dev137436.app217465.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.FROM_URI");

				if (fromUri == null || fromUri.length() <= 0 || !cacheStore.hasItem(fromUri)) {
					return;
				}

				cacheStore.setStatus(fromUri, CacheState.ERROR);
				final String errMessage = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.ERROR_MESSAGE");

				// A message from the downloader is passed on with the URI. Without one, the
				// generic error with an empty FILE is sent.
				if (errMessage != null && errMessage.length() > 0) {
					final Intent ni = new Intent();
					ni.setAction("com.mivorio.dev137436.app217465.AudioCache.broadcast.ERROR");
					ni.addCategory(Intent.CATEGORY_DEFAULT);
					ni.putExtra("com.mivorio.dev137436.app217465.extra.ERROR_MESSAGE", errMessage);
					ni.putExtra("com.mivorio.dev137436.app217465.extra.FILE", fromUri);
					sendBroadcast(ni);
				} else {
					broadcastError();
				}
			}
		}
	}

	/**
	 * Acts only on results for the save named in savingFileName. All three outcomes clear it and
	 * start any pending load, so a cache switch goes ahead even when saving the old file failed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev137436.app217465.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.FILENAME");

				if (fileName == null || !fileName.equals(savingFileName)) {
					return;
				}

				// bubble up the notification
				final Intent ni = new Intent();
				ni.setAction("com.mivorio.dev137436.app217465.AudioCache.broadcast.SAVED");
				ni.addCategory(Intent.CATEGORY_DEFAULT);
				ni.putExtra("com.mivorio.dev137436.app217465.extra.FILENAME", fileName);
				sendBroadcast(ni);

				saving = false;
				savingFileName = "";

				if (pendingFileName != null && pendingFileName.length() > 0) {
					loadCache(pendingFileName);
					pendingFileName = "";
				}
			} else if ("com.mivorio.dev137436.app217465.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.FILENAME");

				if (fileName == null || !fileName.equals(savingFileName)) {
					return;
				}

				broadcastCancelled(fileName);
				saving = false;
				savingFileName = "";

				if (pendingFileName != null && pendingFileName.length() > 0) {
					loadCache(pendingFileName);
					pendingFileName = "";
				}
			} else if ("com.mivorio.dev137436.app217465.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.FILENAME");

				if (fileName == null || !fileName.equals(savingFileName)) {
					return;
				}

				broadcastError();
				saving = false;
				savingFileName = "";

				if (pendingFileName != null && pendingFileName.length() > 0) {
					loadCache(pendingFileName);
					pendingFileName = "";
				}
			}
		}
	}

	/**
	 * Acts only on results for the load named in loadingFileName. On LOADED the parcelled map
	 * replaces cacheStore; on CANCELLED or ERROR the old map and loadedFileName stay as they were.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev137436.app217465.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.FILENAME");

				if (fileName == null || !fileName.equals(loadingFileName)) {
					return;
				}

				// From now on switchCache and onDestroy save back to this file.
				loadedFileName = fileName;
				// The old map is dropped without being saved, and its listener is not cleared
				// here.
				cacheStore = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev137436.app217465.extra.AUDIO_CACHE");

				if (fileName.equals(pendingFileName)) {
					pendingFileName = "";
				}

				// The parcelled map is a new object with no listener, so the relay is attached
				// again or status broadcasts would stop.
				cacheStore.setListener(new CacheListener() {
					@Override
					public final void onStatusChanged(final String uri, final CacheState state) {
						broadcastStatus(uri, state);

						if (listener != null) {
							listener.onStatusChanged(uri, state);
						}
					}
				});

				// bubble up the notification
				final Intent ni = new Intent();
				ni.setAction("com.mivorio.dev137436.app217465.AudioCache.broadcast.LOADED");
				ni.addCategory(Intent.CATEGORY_DEFAULT);
				ni.putExtra("com.mivorio.dev137436.app217465.extra.FILENAME", fileName);
				sendBroadcast(ni);
				loading = false;
				loadingFileName = "";
			} else if ("com.mivorio.dev137436.app217465.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.FILENAME");

				if (fileName == null || !fileName.equals(loadingFileName)) {
					return;
				}

				broadcastCancelled(fileName);
				loading = false;
				loadingFileName = "";
			} else if ("com.mivorio.dev137436.app217465.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.FILENAME");

				if (fileName == null || !fileName.equals(loadingFileName)) {
					return;
				}

				broadcastError();
				loading = false;
				loadingFileName = "";
			}
		}
	}
}
