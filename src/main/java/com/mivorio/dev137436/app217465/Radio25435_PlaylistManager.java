package com.mivorio.dev137436.app217465;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>A background service that loads, expands and saves playlists. The
 * current status is kept in SharedPreferences and the results are sent
 * as broadcasts.</p>
 */
public class Radio25435_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and caller. LOAD and EXPAND replace it, while EXPAND and SAVE read
	 * it, so it outlives any one service instance.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch this loader
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistFile fileLoader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Set when a cancel request arrives in onStartCommand. It is checked
	 * before a loaded playlist is published and before a playlist is expanded.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the status. broadcastError reads it, so setStatus must run before any
	 * error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Creates a new <em>Radio25435_PlaylistManager</em> instance
	 */
	public Radio25435_PlaylistManager() {
		super("Radio25435_PlaylistManager");
	}
	
	/**
	 * An accessor for the current playlist.
	 * @return A <em>Playlist</em>, or null if there is no current playlist available.
	 */
	static Playlist getCurrentPlaylist() {
		return Radio25435_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Loads a playlist from a file.
	 * @param filename A <em>String</em> containing the filename of a playlist
	 * file to load.
	 * @param maxAgeMillis A <em>long</em> representing the maximum age of the 
	 * playlist file in milliseconds. Zero or negative indicate that the file
	 * should be loaded whatever its age.
	 * @return The <em>Playlist</em> that was loaded, or null if the playlist 
	 * could not be loaded. On a failure the status may have been changed to
	 * one of ERROR_LOADING, NOT_FOUND or STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		this.fileLoader = new Playlist.PlaylistFile();
		if(this.fileLoader != null) {
			try {
				// Taken before readFile, so the age is measured from when the read started.
				long now = System.currentTimeMillis();
				this.fileLoader.load(this, filename);
				// If the loader is cancelled, p stays null and the status stays as the caller left
				// it, usually LOADING. If it failed without an exception, the status is ERROR_LOADING.
				if(!fileLoader.isCancelled() && !fileLoader.isFailed()) {
					long age = now - fileLoader.lastModified;
					// A negative age means the file is dated in the future, and it counts as
					// stale. For example, with maxAgeMillis 86400000 and a file 25 hours old, age
					// is 90000000, so the status is STALE and null is returned.
					if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = fileLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if(fileLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// the file might not exist yet, this isn't an error condition
				// per se, we just need to know that it didn't exist.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	/**
	 * An accessor to read the current status of this service from SharedPreferences.
	 * @param ctx A <em>ContextWrapper</em> to use when accessing SharedPreferences,
	 * which will usually be a <em>Service</em> or <em>Activity</em> of the app.
	 * @return A <em>PlaylistStatus</em> value, or PlaylistStatus.UNKNOWN 
	 * if no status has been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences name and "STATUS" key must match setStatus, or the status will read as
		// UNKNOWN.
		SharedPreferences prefs = ctx.getSharedPreferences(
				"com.mivorio.dev137436.app217465.Radio25435.PlaylistManager",
				Context.MODE_PRIVATE
				);
		if(prefs != null && prefs.contains("STATUS")) {
			String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// Stored names must stay valid PlaylistStatus constants, because valueOf throws
			// IllegalArgumentException otherwise.
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist value) {
		Radio25435_PlaylistManager.currentPlaylist = value;
	}

	/**
	 * Saves a playlist to a file.
	 * @param playlist The <em>Playlist</em> to save.
	 * @param filename A <em>String</em> containing the filename of the playlist
	 * file to write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING
		// plus an error broadcast.
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.fileLoader = new Playlist.PlaylistFile(playlist);
			if(this.fileLoader == null) return;
			try {
				fileLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast the intent
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev137436.app217465.Radio25435.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(intent);
				// Returning here keeps a successful save from reaching the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * A helper function to set the status of this service.
	 * @param value The new <em>PlaylistStatus</em> value to use.
	 */
	private void setStatus(PlaylistStatus value) {
		this.status = value;
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev137436.app217465.Radio25435.PlaylistManager",
				Context.MODE_PRIVATE
				);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", value.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error message containing the current status.
	 * @param filename A <em>String</em> containing the filename of the playlist
	 * to which the broadcast refers, or null.
	 * @param playlistId A <em>String</em> containing the ID of the playlist to
	 * which the broadcast refers, or null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast the intent
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app217465.Radio25435.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(intent);
	}

	/**
	 * A helper function to determine if this service is currently expanding a playlist.
	 * @param ctx A <em>ContextWrapper</em> to use when accessing shared preferences.
	 * @return A <em>boolean</em> to indicate whether the service is currently expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper ctx) { return readStatus(ctx) == PlaylistStatus.EXPANDING; }
	
	/**
	 * A helper function to determine if this service is currently loading or
	 * expanding a playlist.
	 * @param ctx A <em>ContextWrapper</em> to use when accessing shared preferences.
	 * @return A <em>boolean</em> to indicate whether the status is LOADING or EXPANDING.
	 */
	static boolean isLoading(ContextWrapper ctx) { 
		PlaylistStatus status = readStatus(ctx);
		// EXPANDING counts as both loading and saving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A helper function to determine if this service is currently saving or
	 * expanding a playlist.
	 * @param ctx A <em>ContextWrapper</em> to use when accessing shared preferences.
	 * @return A <em>boolean</em> to indicate whether the status is SAVING or EXPANDING.
	 */
	static boolean isSaving(ContextWrapper ctx) { 
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Cancels any running read, write or expansion before shutting down,
	 * unless a playlist is being saved.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled on shutdown.
		if(this.status != PlaylistStatus.SAVING) {
			if(this.fileLoader != null 
					&& (this.fileLoader.isPending() || this.fileLoader.isRunning())) {
				this.fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Check for null here just to be on the safe side.
		if(intent == null) return;
		
		String action = intent.getAction();
		
		if("com.mivorio.dev137436.app217465.Radio25435.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME");
			// NB 86400000 milliseconds == 24 hours.
			long maxAge = intent.getLongExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist p = loadPlaylist(filename, maxAge);
				// Checked after the load, so a cancel that arrives during the read discards even a
				// playlist that did load.
				if(this.cancelled || (this.fileLoader != null && this.fileLoader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if(p == null) {
						// Broadcast a message that the playlist wasn't loaded
						Intent i = new Intent();
						i.setAction("com.mivorio.dev137436.app217465.Radio25435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Holds STALE, NOT_FOUND or ERROR_LOADING.
						i.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(i);
					} else {
						// Make this the current playlist
						Radio25435_PlaylistManager.setCurrentPlaylist(p);
						// Broadcast a message that a new playlist is available.
						intent = new Intent();
						intent.setAction("com.mivorio.dev137436.app217465.Radio25435.PlaylistManager.broadcast.PLAYLIST_LOADED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(intent);
					}
				}
			}
		} else if("com.mivorio.dev137436.app217465.Radio25435.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// To expand a playlist, we have to do it with the current playlist and 
			// not one that the calling activity has passed to us.
			Playlist p = Radio25435_PlaylistManager.getCurrentPlaylist();
			if(p == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The original ID is reported if the expansion fails or is cancelled.
			String originalPlaylistId = p.id;
			String newPlaylistId = originalPlaylistId;
			// Each array ID defaults to 0. Resources.getStringArray throws NotFoundException for
			// an ID that does not exist, so callers must supply all four IDs.
			int fileResId = intent.getIntExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descResId = intent.getIntExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int typesResId = intent.getIntExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME");
			// A null filename passes this check, but savePlaylist then rejects it with
			// ERROR_SAVING.
			boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			if(this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, p.id);
				p = null;
				return;
			} else if (p != null) {
				Resources rsrc = this.getResources();
				if(rsrc != null) {
					this.expander = new Playlist.PlaylistBuilder(p.id, p.title);
					if(expander != null) {
						String[] files = rsrc.getStringArray(fileResId);
						String[] titles = rsrc.getStringArray(titlesResId);
						String[] descriptions = rsrc.getStringArray(descResId);
						String[] types = rsrc.getStringArray(typesResId);
						// Copy properties common between the playlists
						expander.author = p.author;
						expander.website = p.website;
						expander.description = p.description;
						expander.imageUrl = p.imageUrl;
						// This executes in the same thread as the one executing this
						// service instance.
						p = expander.addTracks(files, titles, descriptions, types).build();
						if(p != null) {
							newPlaylistId = p.id;
						}
					} else {
						p = null;
					}
				} else {
					p = null;
				}
			}
			// Catches a cancel that arrived through onStartCommand while addTracks was running.
			if(this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistId);
			} else {
				if(p == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					// Make this the current playlist
					Radio25435_PlaylistManager.setCurrentPlaylist(p);
					// Broadcast a message that we're done expanding this playlist.
					intent = new Intent();
					intent.setAction("com.mivorio.dev137436.app217465.Radio25435.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.PLAYLIST_ID", newPlaylistId);
					this.sendBroadcast(intent);
					// Saving only starts after PLAYLIST_EXPANDED is sent, so receivers learn of
					// the expansion even if the save then fails. The save moves the status on from
					// EXPANDED.
					if(save) {
						// Save the playlist to the filename specified
						savePlaylist(p, filename);
					}
				}
			}
		} else if("com.mivorio.dev137436.app217465.Radio25435.PlaylistManager.action.SAVE".equals(action)) {
			// If there is no current playlist, savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME");
			Playlist p = Radio25435_PlaylistManager.getCurrentPlaylist();
			savePlaylist(p, filename);
		} else if("com.mivorio.dev137436.app217465.Radio25435.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}
	
	/**
	 * Handles cancel requests as soon as they arrive, before they are queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as the intent arrives, so it reaches work already running
		// on the worker thread. The CANCEL intent is still queued afterwards and does nothing in
		// onHandleIntent.
		if(intent != null && "com.mivorio.dev137436.app217465.Radio25435.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if(this.fileLoader != null) {
				this.fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if(this.expander != null) {
				this.expander.cancel();
			}
			// Once the service is destroyed, IntentService quits its worker looper, so intents
			// still queued are not handled.
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
