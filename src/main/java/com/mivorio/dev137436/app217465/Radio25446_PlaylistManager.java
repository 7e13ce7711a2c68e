/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job by the Intent action. Each job records its progress as a PlaylistStatus in a
 * field and also commits it to private SharedPreferences, so the static helpers such as getStatus
 * can read it from any ContextWrapper. Results go out as broadcasts that carry the filename or
 * playlist id. A loaded or expanded playlist is kept in a static field, which later expand and
 * save jobs read. Cancel intents are caught in onStartCommand on the main thread before they are
 * queued, and they flag the running loader or builder.
 */
package com.mivorio.dev137436.app217465;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio25446_PlaylistManager extends IntentService {
	static final String PACKAGE_NAME = "com.mivorio.dev137436.app217465";
	static final String PREFS_PLAYLIST_MANAGER = PACKAGE_NAME + ".Radio25446.PlaylistManager";

	/**
	 * Static, so it outlives each service instance; ACTION_EXPAND uses it as the template and
	 * ACTION_SAVE writes it to a file.
	 */
	static private Playlist currentPlaylist = null;

	// Cancelled
	private volatile boolean cancelled;

	// Status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Task
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Volatile because onStartCommand and onDestroy read it and mark it cancelled on the main
	 * thread while a worker-thread job uses it; it holds the file object for both loading and
	 * saving.
	 */
	private volatile Playlist.PlaylistFile loader;

	static final String ACTION_LOAD = PACKAGE_NAME + ".Radio25446.PlaylistManager.action.LOAD";

	static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".Radio25446.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".Radio25446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	// Maximum age in milliseconds to 'fresh' otherwise it's 'stale'
	static final long MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;	// 24 hours
	/**
	 * A value of zero or less in this extra turns off the age check in loadPlaylist.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";

	static final String ACTION_SAVE = PACKAGE_NAME + ".Radio25446.PlaylistManager.action.SAVE";
	/**
	 * When true and the filename extra is not empty, ACTION_EXPAND saves the new playlist right
	 * after broadcasting it.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".Radio25446.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = PACKAGE_NAME + ".Radio25446.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";

	static final String ACTION_EXPAND = PACKAGE_NAME + ".Radio25446.PlaylistManager.action.EXPAND";

	/**
	 * Resource ids of string arrays that ACTION_EXPAND reads and passes in this order to
	 * addTracks; a missing extra gives id 0.
	 */
	static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".Radio25446.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	static final String ACTION_CANCEL = PACKAGE_NAME + ".Radio25446.PlaylistManager.action.CANCEL";

	// Constructor
	public Radio25446_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Radio25446_PlaylistManager");
	}

	// Get
	// ---
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Set
	// ---
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Status
	// ------
	static PlaylistStatus getStatus(ContextWrapper cw) {
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		// Returns UNKNOWN when nothing is stored yet; otherwise it maps the stored name back with
		// valueOf, so the stored string must be a constant name.
		return prefs != null && prefs.contains("STATUS") ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()))
				: PlaylistStatus.UNKNOWN;
	}

	private void setStatus(PlaylistStatus s) {
		status = s;
		// commit() writes synchronously, so a getStatus call from another component right after
		// this sees the new value.
		SharedPreferences prefs = this.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// Broadcast error
	private void broadcastError(String filename, String playlistId) {
		// The status extra comes from the field, so every caller sets the error status first and
		// then calls this method.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	// Save
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING; on success the method returns early, so the error path runs only for bad
		// arguments or an IOException.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Putting the save in the loader field lets onDestroy see it; onDestroy leaves it
			// alone while the status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Load
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;

		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before loading. For example, a file modified 25 hours earlier
				// with the default maximum of 86,400,000 ms has an age of 90,000,000 ms, which
				// gives STALE and a null result.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// When cancelled, no status is set here and null is returned; the caller checks the
				// cancel flags. A file that is not a playlist gives ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.lastModified;
					// A maxAge of zero or less accepts any age; a negative age, meaning a
					// modification time after now, counts as stale unless the check is off.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} // cancelled
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch, because FileNotFoundException
				// is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	// LIFECYCLE
	// ---------

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a pending or running load is marked cancelled
		// directly through its state field.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may still be busy, so a cancel reaches the
		// running job at once; super is still called, so the cancel intent is also queued.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// Stopping the service also runs onDestroy, which repeats the cancellation checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// INTENT SERVICE
	// --------------

	@SuppressWarnings("deprecation")
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so a missing or empty filename
				// ends in ERROR_LOADING with an error broadcast.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 hours when the extra is absent.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					// Attempt to load
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancelled?
					if (this.cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						// A cancel of any kind wins over a result, so a playlist read just before
						// the cancel is dropped.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) { // Loaded
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so receivers can read
							// it through getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						// Load failed
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Status tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Parameters
				boolean save = false;
				String playlistId = null;
				// The current playlist acts as the template and supplies the id, the title, the
				// metadata fixers, the regexps, the content types and the default description for
				// the builder.
				Playlist playlist = null, template = getCurrentPlaylist();
				if (template != null) {
					playlistId = template.id;

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so save then depends only on
					// the extra, and savePlaylist rejects the null name with ERROR_SAVING.
					save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Expand
					if (this.cancelled) {
						// A cancel that arrives before building starts ends the job here, with the
						// template id in the error broadcast.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.id);
						return;
					} else {
						if (template != null) {
							// Get Lists
							Resources resources = getResources();
							if (resources != null) {
								builder = new Playlist.PlaylistBuilder(template.id, template.title);
								if (builder != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] types = resources.getStringArray(trackTypesResId);
									builder.metadataFixers = template.metadataFixers;
									builder.regExps = template.regExps;
									builder.idsAndContentTypes = template.idsAndContentTypes;
									builder.defaultDescription = template.defaultDescription;
									playlist = builder.addTracks(files, titles, descriptions, types).build();
								}
							}
						}
					}

					// Result
					if (builder != null && builder.isCancelled()) {
						// A builder cancelled during addTracks or build outranks any playlist it
						// returned.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Loaded
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so receivers can fetch
							// it by id through getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}
						// Auto Save
						if (save) {
							// Saving runs after EXPANDED has been broadcast, so the status moves
							// on to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else { // not cancelled
						// Reached when getResources gave null or build() returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else { // no template
					// Expanding needs an earlier loaded or expanded playlist as its template;
					// without one, the error broadcast carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; with no current playlist, it reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

}
