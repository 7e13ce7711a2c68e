/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the resulting playlist in a static field, and reports each outcome by broadcast. Each
 * state change in the service goes through setStatus, which also writes the status name to private
 * shared preferences so the static getStatus helpers can read it from any context. A cancel
 * request is caught in onStartCommand on the main thread, where it flags the live loader or
 * expander before the queued work checks for cancellation.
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

public class Radio25445_PlaylistManager extends IntentService {

	public static final String BASE_PROCESS_NAME = "com.mivorio.dev137436.app217465.Radio25445";
	public static final String BASE_ACTION_NAME = BASE_PROCESS_NAME + ".PlaylistManager";
	public static final String BASE_EXTRA_NAME = "com.mivorio.dev137436.app217465.PlaylistManager";
	public static final String PREFERENCE_NAME = BASE_ACTION_NAME;
	public static final String PREFERENCE_STATUS = "STATUS";

	// Actions
	public static final String ACTION_LOAD = BASE_ACTION_NAME + ".action.LOAD";
	public static final String ACTION_EXPAND = BASE_ACTION_NAME + ".action.EXPAND";
	public static final String ACTION_SAVE = BASE_ACTION_NAME + ".action.SAVE";
	public static final String ACTION_CANCEL = BASE_ACTION_NAME + ".action.CANCEL";

	// Extras
	public static final String EXTRA_FILENAME = BASE_EXTRA_NAME + ".extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = BASE_EXTRA_NAME + ".extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = BASE_EXTRA_NAME + ".extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = BASE_EXTRA_NAME + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = BASE_EXTRA_NAME + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = BASE_EXTRA_NAME + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = BASE_EXTRA_NAME + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = BASE_EXTRA_NAME + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = BASE_EXTRA_NAME + ".extra.SAVE_AFTER_EXPANDING";

	// Broadcasts
	public static final String BROADCAST_BASE = BASE_ACTION_NAME + ".broadcast";
	public static final String BROADCAST_ERROR = BROADCAST_BASE + ".ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + ".PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + ".PLAYLIST_SAVED";

	/**
	 * Default maximum file age for ACTION_LOAD when the intent has no EXTRA_MAX_AGE_MILLISECS.
	 */
	public static final long MILLISECS_PER_DAY = 86400000L; // 1,000 *
															// 60 * 60 * 24

	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced for each request on the worker thread and read on the main thread by onStartCommand
	 * and onDestroy to cancel it.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel request and never reset here, so every later load or expand on this
	 * service instance reports as cancelled.
	 */
	private volatile boolean cancelled;

	public Radio25445_PlaylistManager() {
		super("Radio25445_PlaylistManager");
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when loading neither fails nor is cancelled and the age test
	 * passes. Otherwise it returns null and leaves the reason in status; on cancel, status stays
	 * LOADING for the caller to change.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The clock is read before loading, so age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.isFailed())) {
					long age = now - loader.lastModified;
					// A non-positive maxAgeMillis turns the test off, and a negative age, a file
					// time later than now, counts as stale. Example: with the one-day default of
					// 86,400,000, a file modified 90,000,000 ms ago is over the limit, so status
					// becomes STALE and null is returned.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Reads the last status persisted by setStatus and returns UNKNOWN when none was stored. The
	 * stored text must be a PlaylistStatus constant name, or valueOf throws
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper
				.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFERENCE_STATUS)) {
				String status = prefs.getString(PREFERENCE_STATUS,
						PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(status);
			}
		}

		return result;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from save ends in ERROR_SAVING
	 * plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlistBeingEdited,
			String filenameToSave) {
		boolean isSaved = false;

		if (playlistBeingEdited != null) {
			if (filenameToSave != null) {
				if (!"".equals(filenameToSave)) {
					// While status is SAVING, onDestroy leaves the loader alone, so the write can
					// finish.
					setStatus(PlaylistStatus.SAVING);

					loader = new Playlist.PlaylistFile(playlistBeingEdited);
					if (loader != null) {
						try {
							loader.save(this, filenameToSave);
							setStatus(PlaylistStatus.SAVED);
							isSaved = true;

							Intent i = new Intent();
							i.setAction(Radio25445_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(Radio25445_PlaylistManager.EXTRA_FILENAME, filenameToSave);
							sendBroadcast(i);
						} catch (IOException ioe) {
							ioe.printStackTrace();
						}
					} else {
						isSaved = true; // no writer: leave without an
										// error broadcast
					}
				}
			}
		}

		if (!isSaved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameToSave, null);
		}
	}

	/**
	 * The field is set first so broadcasts built afterwards carry this status; commit writes
	 * synchronously, so getStatus elsewhere sees it at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFERENCE_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the current field, so callers set the failing status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(Radio25445_PlaylistManager.BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Radio25445_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(Radio25445_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(Radio25445_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(i);
	}

	/**
	 * These helpers read the persisted status, not the field, so they answer even when no service
	 * instance is alive.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Cancels a pending or running load or expansion on teardown, but lets a save run on.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * ACTION_CANCEL reaches here too, after onStartCommand has already acted on it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (Radio25445_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(Radio25445_PlaylistManager.EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancelled expander left from an earlier expansion also counts here.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(Radio25445_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast so a receiver calling getPlaylist sees
							// the new playlist; status stays FRESH from loadPlaylist.
							currentPlaylist = playlist;
							i.putExtra(Radio25445_PlaylistManager.EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					} else {
						// The status extra gives the reason, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent i = new Intent();
						i.setAction(Radio25445_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(Radio25445_PlaylistManager.EXTRA_STATUS, status.name());
						i.putExtra(Radio25445_PlaylistManager.EXTRA_FILENAME, filename);
						sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Radio25445_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion needs a shared playlist from an earlier load or setPlaylist; with none
				// it ends in ERROR_EXPANDING.
				Playlist inputPlaylist = currentPlaylist;
				if (inputPlaylist != null) {
					String inputPlaylistId = inputPlaylist.id;

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// Used to save, not needed to expand

					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this test, so the boolean extra alone decides;
					// savePlaylist then ends a null name in ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename);
					if (saveAfterExpanding) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist outputPlaylist = null;
					// Read once, so a cancel arriving during the build is judged only through
					// expander.isCancelled below.
					boolean cancelledBeforeStart = cancelled;
					if (cancelledBeforeStart) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylistId);
					} else {
						if (inputPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The builder takes the input id and title; the four fields copied
								// below carry the rest of the input across before tracks are
								// added.
								expander = new Playlist.PlaylistBuilder(
										inputPlaylist.id,
										inputPlaylist.title);
								if (expander != null) {
									String[] files = resources
											.getStringArray(filesResId);
									String[] titles = resources
											.getStringArray(titlesResId);
									String[] descriptions = resources
											.getStringArray(descriptionsResId);
									String[] trackTypes = resources
											.getStringArray(trackTypesResId);
									expander.metadata = inputPlaylist.metadata;
									expander.options = inputPlaylist.options;
									expander.attributes = inputPlaylist.attributes;
									expander.extras = inputPlaylist.extras;
									outputPlaylist = expander
											.addTracks(files, titles,
													descriptions, trackTypes)
											.build();
								}
							}
						}
					}

					if (cancelledBeforeStart) {
						// The cancel was already reported above.
					} else if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylistId);
					} else if (outputPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (outputPlaylist != null) {
							Intent i = new Intent();
							i.setAction(Radio25445_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared playlist before the broadcast, so receivers and
							// the save below use the output.
							currentPlaylist = outputPlaylist;
							i.putExtra(Radio25445_PlaylistManager.EXTRA_PLAYLIST_ID, 
									outputPlaylist.id);
							sendBroadcast(i);
						}

						// The save follows the EXPANDED broadcast, so status moves on to SAVING,
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(outputPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inputPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Radio25445_PlaylistManager.ACTION_SAVE.equals(action)) {
				// Saves whatever shared playlist is current when this intent is handled.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (Radio25445_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before the worker reaches it, so a cancel
	 * can stop work already in progress. The cancel intent is still passed to super.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (Radio25445_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
