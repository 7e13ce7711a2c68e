/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome by broadcast. Every step records a PlaylistStatus in a volatile field and in private
 * shared preferences, so the static helpers can report progress to other components through any
 * context. A loaded or expanded playlist becomes the static current playlist, which later EXPAND
 * and SAVE requests read, so one of those needs an earlier LOAD or setCurrentPlaylist. Cancel
 * requests are caught in onStartCommand on the main thread, because queued intents only reach
 * onHandleIntent one at a time, after the running one finishes.
 */
package com.mivorio.dev137436.app217465;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev137436.app217465.Playlist.PlaylistBuilder;
import com.mivorio.dev137436.app217465.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio25443_PlaylistManager extends IntentService {
	// Actions
	public static final String ACTION_LOAD     = "com.mivorio.dev137436.app217465.Radio25443.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND   = "com.mivorio.dev137436.app217465.Radio25443.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE     = "com.mivorio.dev137436.app217465.Radio25443.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL   = "com.mivorio.dev137436.app217465.Radio25443.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_FILENAME        = "com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID     = "com.mivorio.dev137436.app217465.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS          = "com.mivorio.dev137436.app217465.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID    = "com.mivorio.dev137436.app217465.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID   = "com.mivorio.dev137436.app217465.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app217465.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app217465.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANSION = "com.mivorio.dev137436.app217465.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // maximum age (in milliseconds) of a playlist (0 means no limit)
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app217465.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED     = "com.mivorio.dev137436.app217465.Radio25443.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED   = "com.mivorio.dev137436.app217465.Radio25443.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED      = "com.mivorio.dev137436.app217465.Radio25443.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app217465.Radio25443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR               = "com.mivorio.dev137436.app217465.Radio25443.PlaylistManager.broadcast.ERROR";

	protected static final String PLAYLIST_MANAGER_PREFS = 
            "com.mivorio.dev137436.app217465.Radio25443.PlaylistManager";
	protected static final String PREF_STATUS = "STATUS";
	
	
	/**
	 * These four fields are volatile because onStartCommand and onDestroy, on the main thread,
	 * read and change them while onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile PlaylistFile playlistLoader;
	private volatile PlaylistBuilder playlistExpander;

	/**
	 * Static, so the playlist is shared by every instance of the service and stays set after the
	 * service stops, for as long as the process lives.
	 */
	private static Playlist currentPlaylist;	
	
	
	public Radio25443_PlaylistManager() {
		super("Radio25443_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
     * Load the specified playlist.
     * Returns null if the playlist could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist pl = null;
        // Stored in the field rather than a local so that a cancel request or onDestroy can mark
        // this loader cancelled while load() is still running.
        playlistLoader = new PlaylistFile(); 
        if (playlistLoader != null) {
            try {
                // The start time is taken before loading, so the playlist's age is measured
                // against the moment the request began, not when it finished.
                long loadStartTime = System.currentTimeMillis();
                
                playlistLoader.load(this, filename);

                // check if load was cancelled or failed
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					// A cancelled or failed load returns null. A failed load that was not
					// cancelled sets ERROR_LOADING; a cancelled one leaves the status to the caller.
					if (!playlistLoader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return pl;
				}
                
                // A maxAge of 0 or less skips the age check, so any successfully read playlist
                // counts as fresh.
                if (maxAge > 0) {
					// check age of playlist
                    long deltaTime = loadStartTime - playlistLoader.lastModified;
					// Example: start 1,000,000, lastModified 900,000, so the delta is 100,000,
					// within the default 86,400,000 and fresh. A lastModified later than the start
					// gives a negative delta, which is also treated as stale.
					if (deltaTime < 0 || deltaTime > maxAge) {
						setStatus(PlaylistStatus.STALE);
						return pl;
					}
                }
                
                // if we get this far, playlist has loaded successfully
                pl = playlistLoader.getPlaylist(this);
				// This is reached only when the load was neither cancelled nor failed and the age
				// check passed.
				setStatus(PlaylistStatus.FRESH);
            } 
            catch (FileNotFoundException e) {
            	// FileNotFoundException is a subclass of IOException, so it must be caught first
            	// to get NOT_FOUND instead of ERROR_LOADING.
            	setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }


	/**
	 * Reads the persisted status, not the field, so it works without a service instance and may
	 * return a status left by an earlier run. The stored string is only ever written by setStatus
	 * using name(), which keeps valueOf valid.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN; 
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			returnStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));  
		}
		return returnStatus;
	}
	

	/**
     * Save the given playlist, writing it to filename
     */
    private void savePlaylist(Playlist pl, String filename) {
        // A null playlist, or a null or empty filename, never sets SAVING; it goes straight to
        // ERROR_SAVING and an error broadcast.
        boolean isOK = true;
        if (pl == null || filename == null || "".equals(filename)) {
            isOK = false;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This reuses the loader field, so onDestroy sees the saver, and its SAVING check
            // leaves the saver running.
            playlistLoader = new PlaylistFile(pl); 
            if (playlistLoader != null) {
                try {                
                	playlistLoader.save(this, filename);
                	// SAVED and the saved broadcast happen only if save() returned without
                	// throwing.
                	setStatus(PlaylistStatus.SAVED);
                    // send broadcast we have saved a playlist
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                } 
                catch (IOException e) {
                    e.printStackTrace();
                    isOK = false;
                }
            }
        }
		if (!isOK) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }


	/**
	 * commit() writes synchronously, so a readStatus from another component sees the new value as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// save in preferences
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREF_STATUS, status.name());
				ed.commit();
			}
		}		
	}

	
	/**
	 * The broadcast carries the current status field, so every caller sets the failure status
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

	
	/**
	 * Like the other two helpers below, this depends on readStatus, so it reflects the last status
	 * written by any instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus ps = readStatus(context);
		boolean isExpanding = (ps == PlaylistStatus.EXPANDING);
		return isExpanding;
	}

	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus ps = readStatus(context);
		boolean isLoadingOrExpanding = (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
		return isLoadingOrExpanding;
	}

	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus ps = readStatus(context);
		boolean isSavingOrExpanding = (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
		return isSavingOrExpanding;
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}


	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// stop any loader or expander that may be running
		if (status != PlaylistStatus.SAVING) {
			// A loader is cancelled only when it is pending or running and the service is not
			// saving. The expander below is cancelled whatever the status.
			if (playlistLoader != null &&  (playlistLoader.isPending() || playlistLoader.isRunning()) ) {
				playlistLoader.state = PlaylistFile.LoaderState.CANCELLED;
			} 
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}


	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so a missing filename moves
				// through LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// get max permitted age (if specified) of the playlist
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				if (filename != null && !"".equals(filename)) {
					// Without the max-age extra, maxAge is 24 * 60 * 60 * 1000 = 86,400,000 ms; a
					// caller can pass 0 to turn the age check off.
					Playlist playlist = loadPlaylist(filename, maxAge);
					// if loading (or the loader) has been cancelled, report the cancellation and stop
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						// This is checked after loadPlaylist returns, so a cancel that arrives
						// mid-load replaces whatever status the load set with CANCELLED_LOADING.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist == null) {
						// error occurred while loading playlist
						Intent broadcastIntent = new Intent();
						// A playlist that could not be loaded gets its own NOT_LOADED broadcast,
						// not the generic error broadcast.
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					} 
                    else {
                    	if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// set current playlist to the playlist that has just loaded
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
                    }
				} else {
					// A null or empty filename sends an error broadcast without trying to load.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion starts from the static current playlist; if none is set, control falls
				// to the ERROR_EXPANDING branch at the end.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// The four resource ids default to 0, which is never a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it, so callers must
					// supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// A missing filename is null, not "", so saveAfterExpanding can still be true;
					// savePlaylist then rejects the null name with ERROR_SAVING.
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// whether playlist needs to be saved after expanding
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANSION, false); 

					// if expansion has been cancelled, quit now
	                if (cancelled) {
						// A cancel that arrived before expansion started stops here, before any
						// resources are read.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else
					if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder starts from the old playlist's id and title, and the
							// lines below copy its description, album, artist and image URL. The
							// four string arrays are then added as tracks, matched by position,
							// and build() replaces the local playlist.
							playlistExpander = new PlaylistBuilder(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								PlaylistBuilder expander = playlistExpander;
								expander.description = playlist.description;
								expander.album = playlist.album;
								expander.artist = playlist.artist;
								expander.imageUrl = playlist.imageUrl;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}

					// check if cancelled
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// expander has been cancelled - report the cancellation
                        // instead of the completion broadcast
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // A cancelled expander takes priority over any playlist that build()
                        // returned, so no EXPANDED broadcast is sent.
                        broadcastError(null, playlistId);
					} else if (playlist != null) {
						// EXPANDED is set and broadcast before any save, so listeners hear of the
						// expansion before savePlaylist changes the status to SAVING and then to
						// SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// set current playlist to the playlist that has just expanded
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}

						// save if requested
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);		
						}								
					} else {
						// A null result here can only come from the null-resources path.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here as well as inside savePlaylist, so a rejected filename still
				// moves through SAVING before ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}


	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the cancel intent arrives, so it can reach a load or
		// expansion that is already running on the worker thread. The intent is still passed to
		// super, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// cancel any loader or expander that may be running
			if (playlistLoader != null) {
				// The loader is stopped by setting its state field directly, while the expander is
				// stopped through its cancel() method.
				playlistLoader.state = PlaylistFile.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stopping the service leads to onDestroy, which repeats the cancellation for any
			// loader or expander that is still pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	
	
}
