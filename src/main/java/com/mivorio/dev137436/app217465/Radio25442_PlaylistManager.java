/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. onHandleIntent dispatches on the action. loadPlaylist and
 * savePlaylist do the file work through PlaylistFile, and expansion rebuilds the static
 * loadedPlaylist through PlaylistBuilder. Each step records a PlaylistStatus with setStatus, which
 * keeps it in a field and in SharedPreferences so that other components can poll it through
 * readStatus and the is* helpers. Cancel requests skip the queue: onStartCommand handles them on
 * arrival and marks the running loader or builder cancelled.
 */
package com.mivorio.dev137436.app217465;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev137436.app217465.Playlist.PlaylistBuilder;
import com.mivorio.dev137436.app217465.Playlist.PlaylistFile;
import com.mivorio.dev137436.app217465.Playlist.PlaylistFile.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio25442_PlaylistManager extends IntentService {

	/**
	 * This preferences file holds only the last status, stored under PREF_STATUS as the enum
	 * constant's name.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev137436.app217465.Radio25442.PlaylistManager";	
	private static final String PREF_STATUS = "STATUS";
	
	public static final String ACTION_LOAD =
		"com.mivorio.dev137436.app217465.Radio25442.PlaylistManager.action.LOAD";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev137436.app217465.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String ACTION_EXPAND =
		"com.mivorio.dev137436.app217465.Radio25442.PlaylistManager.action.EXPAND";
	public static final String EXTRA_FILES_RES_ID =
		"com.mivorio.dev137436.app217465.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.mivorio.dev137436.app217465.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev137436.app217465.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.dev137436.app217465.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev137436.app217465.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String ACTION_CANCEL =
		"com.mivorio.dev137436.app217465.Radio25442.PlaylistManager.action.CANCEL";
	
	public static final String ACTION_SAVE =
		"com.mivorio.dev137436.app217465.Radio25442.PlaylistManager.action.SAVE";
	
	public static final String EXTRA_FILENAME =
		"com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
		"com.mivorio.dev137436.app217465.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS =
		"com.mivorio.dev137436.app217465.PlaylistManager.extra.STATUS";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.mivorio.dev137436.app217465.Radio25442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.mivorio.dev137436.app217465.Radio25442.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.mivorio.dev137436.app217465.Radio25442.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.mivorio.dev137436.app217465.Radio25442.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
		"com.mivorio.dev137436.app217465.Radio25442.PlaylistManager.broadcast.ERROR";
	
	
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread and mark them
	 * cancelled while the worker thread is still using them.
	 */
	private volatile PlaylistFile playlistLoader;
	private volatile PlaylistBuilder playlistExpander;
	/**
	 * Only ACTION_CANCEL in onStartCommand sets this, and nothing here clears it, so once it is
	 * set every later load or expand handled by this instance reports cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * It is static, so the playlist outlives the service instance. Loads and expands replace it,
	 * and saves and expands read it.
	 */
	private static Playlist loadedPlaylist;
	

	public Radio25442_PlaylistManager() {
		super("Radio25442_PlaylistManager");
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}


	/**
	 * Returns null when the load is cancelled, fails, is stale or throws. A cancelled load sets no
	 * status here, so the caller's LOADING stays in place. A failed load sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist newList = null;
		playlistLoader = new PlaylistFile(); 
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the
				// request.
				long timeNow = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					// nothing to return
					if (!playlistLoader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					boolean tooOld = false;
					// Example: with maxAge 86,400,000 and a file modified 90,000,000 ms before
					// timeNow, age exceeds maxAge, so the status is STALE and null is returned. A
					// lastModified later than timeNow gives a negative age, which is also stale. A
					// maxAge of 0 or less skips the check.
					long age = timeNow - playlistLoader.lastModified;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						tooOld = true;
					}
					if (tooOld) {
						setStatus(PlaylistStatus.STALE);
					} else {
						newList = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file reports NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return newList;
	}

	/**
	 * This returns UNKNOWN when nothing has been stored yet. valueOf throws
	 * IllegalArgumentException if the stored string matches no PlaylistStatus constant, so only
	 * setStatus should write this key.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs =
			context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			newStatus = PlaylistStatus.valueOf(statusName);
		}
		return newStatus;
	}
	

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Radio25442_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
	 * status goes SAVING then SAVED, and the SAVED broadcast carries the filename so listeners can
	 * match it to their request.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);			
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistFile(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	

	/**
	 * commit writes synchronously on the calling thread, so the new status is stored before any
	 * following broadcast is sent and a receiver calling readStatus sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs =
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	

	/**
	 * The broadcast carries the current status name, so callers set the specific error status
	 * before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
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
	

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// a save in progress is not cancelled
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && 
			(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so pollers see the request at
				// once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra( EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist newList = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first. A cancelled load returns null and leaves the
					// status at LOADING, so without this check it would fall through to the
					// NOT_LOADED broadcast.
					if (cancelled || 
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newList != null) {
						if (newList != null) {
							Intent reportIntent = new Intent();
							reportIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							reportIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = newList;
							reportIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(reportIntent);
						}
					} else {
						// A null list that was not cancelled already has STALE, NOT_FOUND or
						// ERROR_LOADING set by loadPlaylist, and this broadcast carries that
						// status.
						Intent reportIntent = new Intent();
						reportIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						reportIntent.addCategory(Intent.CATEGORY_DEFAULT);
						reportIntent.putExtra(EXTRA_STATUS, status.name());
						reportIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(reportIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is copied to a local so the rest of the expansion works on one
				// playlist even if setLoadedPlaylist replaces the field meanwhile.
				Playlist baseList = loadedPlaylist;
				if (baseList == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Playlist newList = null;
					final String baseListId = baseList.id;
					// Each id defaults to 0, which names no resource, so getStringArray throws
					// Resources.NotFoundException unless all four extras are supplied.
					final int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so the boolean extra alone decides.
					// savePlaylist then rejects the null name with ERROR_SAVING.
					final boolean saveAfterExpanding =
						!"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseList.id);
						return;
					} else if (baseList != null) {
						final Resources res = getResources();
						if (res != null) {
							// The new builder reuses the base list's id and title, the metadata is
							// copied below, and the tracks come from the four parallel resource
							// arrays.
							playlistExpander = new PlaylistBuilder(
								baseList.id, baseList.title);
							if (playlistExpander != null) {
								final String[] files = 
									res.getStringArray(filesResId);
								final String[] titles =
									res.getStringArray(titlesResId);
								final String[] descriptions =
									res.getStringArray(descriptionsResId);
								final String[] trackTypes = 
									res.getStringArray(trackTypesResId);
								playlistExpander.author = baseList.author;
								playlistExpander.copyright = baseList.copyright;
								playlistExpander.description = baseList.description;
								playlistExpander.imageUrl = baseList.imageUrl;
								newList = playlistExpander.addTracks(
									files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel from onStartCommand or onDestroy during the build is reported here,
					// before the result is examined.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseListId);
					} else if (newList != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newList != null) {
							Intent reportIntent = new Intent();
							reportIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							reportIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded list replaces the shared playlist before the broadcast,
							// so receivers calling getLoadedPlaylist get the new one.
							loadedPlaylist = newList;
							reportIntent.putExtra(EXTRA_PLAYLIST_ID, newList.id);
							sendBroadcast(reportIntent);
						}
						// The save runs after the EXPANDED broadcast, so listeners get that first
						// and then a SAVED or ERROR broadcast.
						if (saveAfterExpanding) {
							savePlaylist(newList, filename);
						}						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, baseListId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again in savePlaylist. If nothing has been loaded,
				// loadedPlaylist is null and savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches the running job instead of waiting behind it. super still queues the CANCEL
			// intent, and onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf ends the service, so onDestroy also runs its own cancel checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	
}
