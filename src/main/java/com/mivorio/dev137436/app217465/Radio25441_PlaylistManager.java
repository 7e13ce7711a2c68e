/*
 * Runs a playlist's load, expand and save steps on an IntentService worker thread, keeping the
 * result in a static currentPlaylist that callers share. Progress is saved as a status name in
 * private SharedPreferences, which the static getStatus and isLoading/isSaving/isExpanding helpers
 * read back from any context. Each step ends in a broadcast (loaded, not loaded, expanded, saved
 * or error) carrying the filename or playlist id. CANCEL is acted on in onStartCommand on the main
 * thread, so it can mark the running loader or builder while the worker is busy; the worker checks
 * those marks after each step. EXPAND and SAVE both work from currentPlaylist, so they depend on
 * an earlier LOAD or setCurrentPlaylist.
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

public class Radio25441_PlaylistManager extends IntentService
{
	/**
	 * Loader of the latest load or save; volatile because the main thread reads it in onDestroy
	 * and the CANCEL handler while the worker thread writes it.
	 */
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Builder of the latest EXPAND, reachable from the main thread for cancellation.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by CANCEL and never cleared in this class, so it holds for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written by setStatus, used for the STATUS extra of
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives this service and is shared with whoever calls the getter and setter.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
    /**
     * Returns null unless the file loads and is fresh enough. If the loader is cancelled without
     * throwing, the status stays as the caller set it; if it fails, the status is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist result = null;

        loader = new Playlist.PlaylistFile();
        if(loader != null)
        {
            try
            {
                // The time is taken before loading, so the file's age is measured from the start
                // of the load.
                long now = System.currentTimeMillis();
                loader.load(Radio25441_PlaylistManager.this, filename);
                
                if(!loader.isCancelled() && !loader.isFailed())
                {
                    long loaded = loader.lastModified;
                    long age = now - loaded;
	                // A max age of zero or less turns the check off; a negative age, meaning a
	                // modification time in the future, counts as stale. With the default of
	                // 86,400,000 ms, a file changed 25 hours ago has an age of 90,000,000 ms and
	                // yields STALE and a null result.
	                if(maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs))
	                {
	                    result = loader.getPlaylist(Radio25441_PlaylistManager.this);
	                    setStatus(PlaylistStatus.FRESH);
	                }
	                else
	                	setStatus(PlaylistStatus.STALE);
                }
                else if(loader.isFailed())
                	setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch(FileNotFoundException e)
            {
            	setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
            	e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the status saved by setStatus, so other components can see the service's progress;
     * UNKNOWN if nothing was saved yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev137436.app217465.Radio25441.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	return result;
    }
    
    private void setStatus(PlaylistStatus newStatus)
    {
    	this.status = newStatus;
    	// commit() writes synchronously, so a getStatus call right after this returns sees the new
    	// value.
    	SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app217465.Radio25441.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
    }

	/**
	 * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
	 * with an error broadcast. On success the status becomes SAVED and PLAYLIST_SAVED is sent with
	 * the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			saved = false;
			// Replacing the loader matters for onDestroy, which leaves a loader alone while the
			// status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);
	        if(loader != null)
	        {
	            try
	            {
	                loader.save(Radio25441_PlaylistManager.this, filename);
	                saved = true;
	            }
	            catch (IOException e)
	            {
	            	e.printStackTrace();
	            	saved = false;
	            }
	            
	            if(saved)
	            {
	        		setStatus(PlaylistStatus.SAVED);
		            Intent broadcastIntent = new Intent();
		    		broadcastIntent.setAction("com.mivorio.dev137436.app217465.Radio25441.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
	            }
	        }
		}
		
		if(!saved)
		{
        	setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		}
	}

	/**
	 * The STATUS extra comes from the current status, so receivers can tell which step failed;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
        Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev137436.app217465.Radio25441.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
			broadcastIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null)
			broadcastIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as busy for both loading and saving.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Radio25441_PlaylistManager()
	{
		super("Radio25441_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is not cancelled on destroy; any pending or running load or expand
		// is.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread even while onHandleIntent is busy with an earlier intent,
		// so CANCEL takes effect at once. The intent is still passed on to super, which queues it,
		// and onHandleIntent then ignores it.
		if(intent != null)
		{
			String action = intent.getAction();
			if("com.mivorio.dev137436.app217465.Radio25441.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if(expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			if("com.mivorio.dev137436.app217465.Radio25441.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME");
				// Default max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				long max_age_millisecs = intent.getLongExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if(filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, max_age_millisecs);
					// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
					// even if a playlist came back.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null)
					{
			            if(playlist != null)
			            {
				            Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction("com.mivorio.dev137436.app217465.Radio25441.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
				    		broadcastIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", filename);
				    		sendBroadcast(broadcastIntent);
			            }
					}
					else
					{
			            // The STATUS extra says why nothing was loaded, such as STALE, NOT_FOUND
			            // or ERROR_LOADING.
			            Intent broadcastIntent = new Intent();
			    		broadcastIntent.setAction("com.mivorio.dev137436.app217465.Radio25441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		broadcastIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.STATUS", status.name());
			    		broadcastIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", filename);
			    		sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if("com.mivorio.dev137436.app217465.Radio25441.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist source = currentPlaylist;
				if(source != null)
				{
					Resources res;
					String playlistId = source.id;
					int files_res_id = intent.getIntExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILES_RES_ID", 0);
					int titles_res_id = intent.getIntExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptions_res_id = intent.getIntExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int track_types_res_id = intent.getIntExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check, so with the flag set save_to_file is
					// true, and savePlaylist then rejects the null name with ERROR_SAVING.
					boolean save_to_file = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist playlist = null;
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else if(source != null && (res = getResources()) != null)
					{
						// The builder starts from the source's id and title, takes its other
						// metadata, and gets its tracks from four parallel string arrays named by
						// resource ids in the intent.
						expander = new Playlist.PlaylistBuilder(source.id, source.title);
						if(expander != null)
						{
							String[] files = res.getStringArray(files_res_id),
									 titles = res.getStringArray(titles_res_id),
									 descriptions = res.getStringArray(descriptions_res_id),
									 track_types = res.getStringArray(track_types_res_id);
							expander.description = source.description;
							expander.genre = source.genre;
							expander.author = source.author;
							expander.imageUrl = source.imageUrl;
							playlist = expander.addTracks(files, titles, descriptions, track_types).build();
						}
					}
					
					// Builder cancellation is checked before the result, so a cancelled expand
					// never replaces currentPlaylist.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if(playlist != null)
						{
				            Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction("com.mivorio.dev137436.app217465.Radio25441.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
				    		broadcastIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				    		sendBroadcast(broadcastIntent);
						}
						
						// The save comes after the EXPANDED broadcast, so receivers see EXPANDED
						// before SAVING and SAVED or ERROR_SAVING.
						if(save_to_file)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if("com.mivorio.dev137436.app217465.Radio25441.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME");
				// If nothing is loaded, this is null and savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			}
			else if("com.mivorio.dev137436.app217465.Radio25441.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}
}
