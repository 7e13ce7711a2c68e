/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file and checks its age, EXPAND rebuilds the current playlist with tracks from four
 * string-array resources, SAVE writes the current playlist to a file, and CANCEL is intercepted in
 * onStartCommand. Broadcasts carry only a filename, playlist id or status name, while the playlist
 * itself is handed over through the static currentPlaylist, read with getCurrentPlaylist. Each
 * step records a PlaylistStatus both in the status field and in private SharedPreferences, so the
 * static getStatus helpers can query it from any ContextWrapper. EXPAND reads currentPlaylist, so
 * it needs a prior successful LOAD or setCurrentPlaylist.
 */
package com.mivorio.dev137436.app217465;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio25440_PlaylistManager extends IntentService {
	/**
	 * SharedPreferences file and key under which setStatus stores the status name; getStatus reads
	 * the same pair.
	 */
	private static final String PREFS_FILENAME = "com.mivorio.dev137436.app217465.Radio25440.PlaylistManager";
	private static final String PREFS_LABEL_STATUS = "STATUS";
	public static final String INTENT_ACTION_LOAD = "com.mivorio.dev137436.app217465.Radio25440.PlaylistManager.action.LOAD";
	public static final String INTENT_ACTION_EXPAND = "com.mivorio.dev137436.app217465.Radio25440.PlaylistManager.action.EXPAND";
	public static final String INTENT_ACTION_SAVE = "com.mivorio.dev137436.app217465.Radio25440.PlaylistManager.action.SAVE";
	public static final String INTENT_ACTION_CANCEL = "com.mivorio.dev137436.app217465.Radio25440.PlaylistManager.action.CANCEL";
	public static final String INTENT_EXTRA_FILENAME = "com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME";
	public static final String INTENT_EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app217465.PlaylistManager.extra.TITLES_RES_ID";
	public static final String INTENT_EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app217465.PlaylistManager.extra.FILES_RES_ID";
	public static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app217465.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app217465.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app217465.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app217465.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String INTENT_EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app217465.PlaylistManager.extra.PLAYLIST_ID";
	public static final String INTENT_EXTRA_STATUS = "com.mivorio.dev137436.app217465.PlaylistManager.extra.STATUS";
	public static final String INTENT_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app217465.Radio25440.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app217465.Radio25440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app217465.Radio25440.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String INTENT_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app217465.Radio25440.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String INTENT_BROADCAST_ERROR = "com.mivorio.dev137436.app217465.Radio25440.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Shared between the worker thread and the static accessors; LOAD and EXPAND replace it on
	 * success, and SAVE writes whatever it holds at that moment.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The volatile fields are written on the worker thread and read in onStartCommand and
	 * onDestroy, which run on the main thread; status also feeds the STATUS extra of the error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Set only by a CANCEL intent in onStartCommand, and checked after a LOAD finishes and before
	 * EXPAND starts building.
	 */
	private volatile boolean cancelRequested;
	
	public Radio25440_PlaylistManager(){
		super("Radio25440_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist only when the file loads, is neither cancelled nor failed, and is fresh
	 * enough. Otherwise it returns null with status ERROR_LOADING, STALE or NOT_FOUND, or with the
	 * status left at LOADING when the load was cancelled.
	 */
	private Playlist loadPlaylistFile(String filename, long maxPlaylistFileAgeMillisecs){
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistFile();
		if(playlistFile != null){
			try {
				// The time is taken before loading, so the file's age is measured from the moment
				// loading began.
				long currentTime = System.currentTimeMillis();
				playlistFile.load(Radio25440_PlaylistManager.this, filename);
				if(playlistFile.isCancelled() || playlistFile.isFailed()){
					//Did not load, cancelled or failed, no playlist
					if(playlistFile.isFailed()){
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long fileAgeMillisecs = currentTime - playlistFile.lastModified;
					// A max age of zero or less turns the check off. With the default 86,400,000
					// ms, a file modified 25 hours ago has age 90,000,000 and is STALE, and one
					// stamped 5 s in the future has age -5,000 and is also STALE.
					if((maxPlaylistFileAgeMillisecs > 0) && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxPlaylistFileAgeMillisecs)){
						setStatus(PlaylistStatus.STALE);
						//Do nothing (don't load) if the file is too old (stale) or the system clock has been set back (negative age)
					} else {
						playlist = playlistFile.getPlaylist(Radio25440_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename. On success it sets SAVED and broadcasts
	 * PLAYLIST_SAVED with the filename. A missing argument or an IOException sets ERROR_SAVING and
	 * broadcasts ERROR. Status stays SAVING during the write, and onDestroy relies on that to
	 * leave the file object uncancelled.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean playlistSaved = false;

		if(playlist != null && filename != null && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if(playlistFile != null){
				try {
					playlistFile.save(Radio25440_PlaylistManager.this, filename);
					playlistSaved = true;
					
				} catch (IOException e) {
					e.printStackTrace();
					playlistSaved = false;
				}
			}
			
			if(playlistSaved){
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
				sendBroadcast(savedIntent);
			} else {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	

	/**
	 * Updates the in-memory field and persists the enum name with commit, which writes
	 * synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus){
		
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null){
				prefsEditor.putString(PREFS_LABEL_STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Reads the status field, so callers must set the error status before calling this. The
	 * filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId){
		Intent errorIntent = new Intent();
		errorIntent.setAction(INTENT_BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
		if(filename != null){
			errorIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
		}
		if(playlistId != null){
			errorIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
	}
	
	/**
	 * Returns UNKNOWN until a status has been stored. Stored strings come only from setStatus via
	 * name(), so valueOf maps them back to the constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper){
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if(prefs != null){
			if(prefs.contains(PREFS_LABEL_STATUS)){
				returnStatus = PlaylistStatus.valueOf(prefs.getString(PREFS_LABEL_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return returnStatus;
	}
	
	/**
	 * These helpers read the persisted status, so they report the last step that was recorded
	 * rather than checking any live work.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper){
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * While a save is in progress, the file object is left alone so the write can finish;
	 * otherwise a pending or running load is marked CANCELLED. A pending or running builder is
	 * cancelled in either case.
	 */
	@Override
	public void onDestroy() {
		if(status != PlaylistStatus.SAVING){
			if(playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())){
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if(playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())){
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (INTENT_ACTION_LOAD.equals(action)) {
				//Load playlist
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// The default max age is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
				long maxPlaylistFileAgeMillisecs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				
				if(filename != null && !"".equals(filename)){
					Playlist playlist = loadPlaylistFile(filename, maxPlaylistFileAgeMillisecs);
					// Cancellation wins over any result: even a successfully loaded playlist is
					// dropped and reported as CANCELLED_LOADING.
					if(cancelRequested
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (playlistBuilder != null && playlistBuilder.isCancelled())
							){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null){
						//Playlist not loaded
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is STALE, NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
						sendBroadcast(notLoadedIntent);
						
					} else {
						if(playlist != null){
							//The loaded playlist is handed over through a static member
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sendBroadcast so that receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							playlistLoadedIntent.putExtra(Radio25440_PlaylistManager.INTENT_EXTRA_FILENAME, filename);
							sendBroadcast(playlistLoadedIntent);
						}
					}
				} else {
					//Empty filename requested, no playlist
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (INTENT_ACTION_EXPAND.equals(action)){
				//Expand a loaded playlist
				setStatus(PlaylistStatus.EXPANDING);
				
				//Requires a current playlist
				Playlist freshPlaylist = currentPlaylist;
				// Works on a local reference taken from currentPlaylist, so the source of the
				// expansion stays fixed even if the static field is replaced meanwhile.
				if(freshPlaylist != null){
					String playlistId = freshPlaylist.id; 
				
					//Expansion: data source params
					int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
					int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
	
					//Expansion: playlist file params
					String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// Saving after expansion is considered for any filename other than the empty
					// string; savePlaylist then rejects a null filename with ERROR_SAVING.
					if(!"".equals(filename)){
						saveAfterExpanding = intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					Playlist playlist = null;
					// A cancel that arrived before this point skips building entirely.
					if(cancelRequested){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, freshPlaylist.id);
						return;
					} else {
						
						//Expansion: load the data resources and build a playlist
						if(freshPlaylist != null){
							Resources resources = getResources();
							if(resources != null){
								playlistBuilder = new Playlist.PlaylistBuilder(freshPlaylist.id, freshPlaylist.title);
								if(playlistBuilder != null){
									// All four resource ids must be supplied, because the default
									// 0 is not a valid id and getStringArray would throw
									// Resources.NotFoundException.
									String[] titles = resources.getStringArray(titlesResId);
									String[] files = resources.getStringArray(filesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									
									Playlist.PlaylistBuilder builder = playlistBuilder;
									builder.title = freshPlaylist.title;
									builder.version = freshPlaylist.version;
									builder.description = freshPlaylist.description;
									builder.lastUpdated = freshPlaylist.lastUpdated;
									// The builder keeps the source playlist's metadata and only
									// gains the resource tracks; addTracks takes the files first,
									// then titles, descriptions and track types.
									playlist = builder
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
									
								} else {
									//Error building playlist
								}
								
							} else {
								//Error getting resources
							}
	
						} else {
							//No current playlist
						}
					}
					// A builder cancelled from onStartCommand or onDestroy turns the result into
					// CANCELLED_EXPANDING, even if build returned a playlist.
					if(playlistBuilder != null && playlistBuilder.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else {
						if(playlist != null){
							setStatus(PlaylistStatus.EXPANDED);
							if(playlist != null){
								//The expanded playlist is handed over through a static member
								Intent playlistExpandedIntent = new Intent();
								playlistExpandedIntent.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
								playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// As in LOAD, this is published before the broadcast, and also
								// before any save, so receivers and a later SAVE see the expanded
								// version.
								currentPlaylist = playlist;
								playlistExpandedIntent.putExtra(Radio25440_PlaylistManager.INTENT_EXTRA_PLAYLIST_ID, playlist.id);
								sendBroadcast(playlistExpandedIntent);
							}
			
							// The save runs after the EXPANDED broadcast, so the status moves on
							// to SAVING and then to SAVED or ERROR_SAVING.
							if(saveAfterExpanding){
								savePlaylist(playlist, filename);
							}
			
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// Reached when there is no current playlist, since EXPAND cannot run without a
					// prior LOAD or setCurrentPlaylist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (INTENT_ACTION_SAVE.equals(action)){
				//Save updated playlist
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist or a missing filename ends
				// in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(INTENT_EXTRA_FILENAME));
				
			} else if (INTENT_ACTION_CANCEL.equals(action)){
				//Cancellation is handled in onStartCommand
			}
		}
	}



	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL acts on the
	 * work in progress instead of waiting behind it. It sets the cancel flag, marks the file
	 * loader and the builder cancelled, and stops the service. It still passes the intent to
	 * super, which queues it for onHandleIntent, where CANCEL does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null){
			String action = intent.getAction();
			if(INTENT_ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if(playlistFile != null){
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if(playlistBuilder != null){
					playlistBuilder.cancel();
				}
				Radio25440_PlaylistManager.this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	

}
