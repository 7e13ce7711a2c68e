/*
 * Runs playlist jobs one intent at a time on a worker thread: LOAD reads a playlist file, EXPAND
 * builds a playlist from string-array resources, SAVE writes the current playlist, and each
 * outcome goes out as a broadcast. Every step passes through setStatus, which updates the volatile
 * field and a private SharedPreferences entry, so the static getStatus helpers can read progress
 * from any context. The result is kept in the static currentPlaylist, which EXPAND and SAVE read,
 * so a playlist must be loaded or set before those actions. CANCEL is caught in onStartCommand on
 * the main thread, where it can flag the PlaylistFile or PlaylistBuilder that onHandleIntent is
 * using.
 */
package com.mivorio.dev137436.app217465;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} class for loading or saving playlists.
 */
public class Radio25444_PlaylistManager extends IntentService {
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set to true in onStartCommand on the main thread and polled by onHandleIntent on the worker
	 * thread.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Kept in fields rather than locals so onStartCommand and onDestroy can reach the loader or
	 * builder that is in use and cancel it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Static, so it is shared by every instance of the service and by callers using
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Radio25444_PlaylistManager() {
		super("Radio25444_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist only when the file loads and is fresh enough; every other outcome
	 * returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile == null) {
			return null;
		}
		try {
			// The time is taken before loading, so the time spent reading does not count toward
			// the file's age.
			long currentTime = System.currentTimeMillis();
			playlistFile.load(this, fileName);
			// A cancelled load returns null without setting a status, so the status the caller set
			// stays in place.
			if (playlistFile.isCancelled()) {
				return null;
			}
			if (playlistFile.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			// For example, with a one-day limit of 86400000 ms and a file written two hours
			// earlier, fileAge is 7200000, giving FRESH. A modification time in the future makes
			// fileAge negative, giving STALE. A limit of zero or less skips the age check
			// entirely.
			long fileAge = currentTime - playlistFile.lastModified;
			if (maxAgeMilliSecs <= 0 || fileAge >= 0 && fileAge <= maxAgeMilliSecs) {
				playlist = playlistFile.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
			else {
				setStatus(PlaylistStatus.STALE);
			}
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * The value persists after the service stops, so it reports the last status written. valueOf
	 * throws IllegalArgumentException if the stored text names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// Load the saved state from the preferences
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev137436.app217465.Radio25444.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * On success it broadcasts PLAYLIST_SAVED with the file name. On bad input or an IOException
	 * it sets ERROR_SAVING and broadcasts ERROR.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);

			// Send a broadcast to signal that the save has completed
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev137436.app217465.Radio25444.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", fileName);
			sendBroadcast(intent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Save the state to a shared preference so that it can be read with getStatus
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app217465.Radio25444.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name is always attached, so receivers can tell which failure occurred.
	 * The file name and playlist id are only added when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app217465.Radio25444.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();		
	}
	
	@Override
	public void onDestroy() {
		// When being destroyed, flag any running or pending load as cancelled unless it is saving, and cancel any running or pending build
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}
		
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		boolean saveAfterExpanding = false;
		// Load a playlist
		if ("com.mivorio.dev137436.app217465.Radio25444.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME");
			// The default maximum age is 24 × 60 × 60 × 1000 = 86400000 ms, which is one day.
			long age = intent.getLongExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			Playlist playlist = loadPlaylist(fileName, age);
			// A cancel arriving through onStartCommand during the load is reported as
			// CANCELLED_LOADING. playlistBuilder may still be left over from an
			// earlier EXPAND on this instance.
			if (cancelRequested || playlistFile != null && playlistFile.isCancelled() || playlistBuilder != null && playlistBuilder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}

			// If playlist loaded successfully 
			if (playlist != null) {
				if (playlist != null) {
					// Send a broadcast to signal that the load has completed
					Intent completeIntent = new Intent();
					completeIntent.setAction("com.mivorio.dev137436.app217465.Radio25444.PlaylistManager.broadcast.PLAYLIST_LOADED");
					completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					completeIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(completeIntent);
				}					
			}
			else {
				// Send a broadcast to signal that the load has completed but a playlist wasn't loaded
				Intent errorIntent = new Intent();
				errorIntent.setAction("com.mivorio.dev137436.app217465.Radio25444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing loaded: NOT_FOUND, STALE or ERROR_LOADING.
				errorIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.STATUS", status.name());
				errorIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(errorIntent);
			}
		}
		// Expand resource-defined strings to produce a playlist
		else if ("com.mivorio.dev137436.app217465.Radio25444.PlaylistManager.action.EXPAND".equals(action)) {
			// EXPAND needs currentPlaylist as its template. It copies the template's id, title,
			// mode, category, flag and sortOrder into a new builder and adds tracks from four
			// string-array resources.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			Playlist savedPlaylist = currentPlaylist;
			if (savedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The id is captured before building, so the error broadcasts below can name the
			// source playlist.
			String savedPlaylistId = savedPlaylist.id; 
			// A resource id missing from the intent defaults to 0, which getStringArray cannot
			// resolve.
			int filesResId = intent.getIntExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String fileName = intent.getStringExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME");
			// Only an empty name is excluded here. A missing name is null, and !"".equals(null) is
			// true, so with the flag set savePlaylist still runs and reports ERROR_SAVING.
			saveAfterExpanding = !"".equals(fileName) 
					&& intent.getBooleanExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			// This only catches a cancel that arrived before the build started. The builder's own
			// flag, checked below, covers a cancel during the build.
			if (cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, savedPlaylist.id);
				return;
			}
			else if (savedPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					playlistBuilder = new Playlist.PlaylistBuilder(savedPlaylist.id, savedPlaylist.title);
					if (playlistBuilder != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						Playlist.PlaylistBuilder builder = playlistBuilder;
						builder.mode = savedPlaylist.mode;
						builder.category = savedPlaylist.category;
						builder.flag = savedPlaylist.flag;
						builder.sortOrder = savedPlaylist.sortOrder;
						playlist = builder.addTracks(files, titles, descriptions, trackTypes)
							.build();
					}
				}
			}
			// Cancellation is checked first, so a cancel that lands during the build wins even if
			// build() returned a playlist.
			if (playlistBuilder != null && playlistBuilder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, savedPlaylistId);
			}
			else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				if (playlist != null) {
					// Send a broadcast to signal that the expansion has completed
					Intent completeIntent = new Intent();
					completeIntent.setAction("com.mivorio.dev137436.app217465.Radio25444.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the template in currentPlaylist before the
					// optional save, so savePlaylist writes the expanded one.
					currentPlaylist = playlist;
					completeIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					sendBroadcast(completeIntent);
				}					
				if (saveAfterExpanding) {
					savePlaylist(playlist, fileName);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, savedPlaylistId);
			}
		}
		// Save a playlist
		else if ("com.mivorio.dev137436.app217465.Radio25444.PlaylistManager.action.SAVE".equals(action)) {
			// savePlaylist checks its arguments and sets the status again. A null currentPlaylist
			// or a missing file name ends as ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME"));
		}
		else if ("com.mivorio.dev137436.app217465.Radio25444.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancel requests are handled in onStartCommand
		}
	}
	/**
	 * This runs on the main thread before the intent is queued, so a cancel can take effect while
	 * onHandleIntent is blocked in a load or build. The CANCEL intent is still passed on to super,
	 * which queues it, and onHandleIntent ignores it. stopSelf() asks the service to stop, which
	 * leads to onDestroy flagging the same objects.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Special case cancel requests because it might be called while onHandleIntent is running
		if (intent != null && "com.mivorio.dev137436.app217465.Radio25444.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelRequested = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
