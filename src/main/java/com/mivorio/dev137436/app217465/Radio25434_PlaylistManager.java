/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome with a broadcast. Every status change goes
 * through setStatus, which also writes the status name to private shared preferences, so the
 * static isLoading, isSaving and isExpanding helpers can read it from other components. The
 * playlist is held in a static field shared by all instances. EXPAND and SAVE act on whatever an
 * earlier LOAD or setCurrentPlaylist put there. A CANCEL intent is handled in onStartCommand on
 * the calling thread, which marks the active loader and builder cancelled while queued or running
 * work checks those flags.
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

/** Loads, expands and saves playlists on the {@link IntentService} worker thread.
  * Results are sent as broadcasts, and the last status is kept in shared preferences. */
public class Radio25434_PlaylistManager extends IntentService {
   /**
    * Static, so the playlist outlives a single service instance; the worker thread writes it and
    * callers read it through getCurrentPlaylist.
    */
   private static Playlist currentPlaylist;
   /**
    * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
    * onHandleIntent replaces it on the worker. The field is reused by savePlaylist as well as by
    * loading.
    */
   private volatile Playlist.PlaylistFile playlistLoader;
   private volatile Playlist.PlaylistBuilder playlistExpander;
   /**
    * Only ever set to true, by a CANCEL intent, so once set it stays set for the rest of this
    * instance's life.
    */
   private volatile boolean cancelled;
	
   /**
    * In-memory copy of the last status; setStatus keeps it and the stored preference in step, and
    * broadcastError sends this value.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
   public Radio25434_PlaylistManager() {
      super("Radio25434_PlaylistManager");
   }
	
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }
	
   /**
    * Returns null when the file is cancelled, corrupt, stale, missing or unreadable. Cancelled
    * leaves the caller's LOADING status in place; corrupt gives ERROR_LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      // Stored in the field before load starts, so a CANCEL arriving mid-load can reach this
      // loader.
      playlistLoader = new Playlist.PlaylistFile();
      Playlist playlist = null;
		
      if(playlistLoader != null) {
         try {
            // Taken before loading, so a file modified after this instant gets a negative age and
            // counts as STALE.
            long currentTimeMillis = System.currentTimeMillis();
				
            playlistLoader.load(this, filename);
				
            // if cancelled, leave status as it is
            if(!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					
               // Example with the one-day default of 86400000 ms: a file modified 2 hours ago has
               // age 7200000 and is FRESH, while one modified 25 hours ago has age 90000000 and is
               // STALE.
               long fileAge = currentTimeMillis - playlistLoader.lastModified;
					
               // a max age of zero or less means no age limit
               if(maxAgeMillis <= 0 ||
                     (fileAge >= 0 && fileAge <= maxAgeMillis)) {
                  playlist = playlistLoader.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
               }
               else
                  setStatus(PlaylistStatus.STALE);
            }
            else if(playlistLoader.isFailed())
               setStatus(PlaylistStatus.ERROR_LOADING);
         }
         catch(FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch(IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
		
      return playlist;
   }
	
   /**
    * Reads the same preferences file and key that setStatus writes, so it works from any
    * component. With no stored key it returns UNKNOWN. valueOf throws IllegalArgumentException if
    * the stored string is not a PlaylistStatus name.
    */
   static PlaylistStatus getStatus(ContextWrapper caller) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = caller.getSharedPreferences("com.mivorio.dev137436.app217465.Radio25434.PlaylistManager", Context.MODE_PRIVATE);
		
      if(prefs != null &&
            prefs.contains("STATUS")) {
         String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			
         result = PlaylistStatus.valueOf(statusString);
      }
		
      return result;
   }
	
   static void setCurrentPlaylist(Playlist newPlaylist) {
      currentPlaylist = newPlaylist;
   }
	
   /**
    * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching the
    * loader. A successful save broadcasts PLAYLIST_SAVED with the filename.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if(playlist == null || filename == null || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }
		
      setStatus(PlaylistStatus.SAVING);
      // Replaces playlistLoader, so onDestroy's SAVING check is what keeps a save in progress from
      // being marked cancelled.
      playlistLoader = new Playlist.PlaylistFile(playlist);
		
      if(playlistLoader != null) {
         try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
				
            // broadcast "playlist saved" message
            Intent result = new Intent();
            result.setAction("com.mivorio.dev137436.app217465.Radio25434.PlaylistManager.broadcast.PLAYLIST_SAVED");
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(result);
         } catch(IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
         }
      }
   }
	
   /**
    * Both the in-memory field and the preference change here. commit writes synchronously, so a
    * receiver of the broadcast that follows reads the new status through getStatus.
    */
   private void setStatus(PlaylistStatus newStatus) {
      status = newStatus;
		
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app217465.Radio25434.PlaylistManager", Context.MODE_PRIVATE);
		
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
			
         if(editor != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }
   }
	
   /**
    * Sends whatever status was last set, so each caller calls setStatus first. Null filename or id
    * extras are simply left out.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent result = new Intent();
      result.setAction("com.mivorio.dev137436.app217465.Radio25434.PlaylistManager.broadcast.ERROR");
      result.addCategory(Intent.CATEGORY_DEFAULT);
      result.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.STATUS", status.name());
      if(filename != null)
         result.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", filename);
		
      if(playlistId != null)
         result.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
      sendBroadcast(result);
   }
	
   static boolean isExpanding(ContextWrapper caller) {
      return (getStatus(caller) == PlaylistStatus.EXPANDING);
   }
	
   /**
    * EXPANDING counts as loading here, and isSaving counts it as saving too.
    */
   static boolean isLoading(ContextWrapper caller) {
      PlaylistStatus status = getStatus(caller);
		
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }
	
   static boolean isSaving(ContextWrapper caller) {
      PlaylistStatus status = getStatus(caller);
		
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }

   @Override
   public void onCreate() {
      super.onCreate();
   }
	
   @Override
   public void onDestroy() {
      // The loader is left alone while status is SAVING, so only a pending or running load is
      // cancelled on destroy.
      if(status != PlaylistStatus.SAVING && playlistLoader != null &&
            (playlistLoader.isPending() || playlistLoader.isRunning()))
         playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		
      if(playlistExpander != null &&
            (playlistExpander.isRunning() || playlistExpander.isPending()))
         playlistExpander.cancel();
		
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      // Runs on the worker thread, one queued intent at a time, so LOAD, EXPAND and SAVE never
      // overlap each other.
      if(intent != null) {
         final String action = intent.getAction();
			
         if("com.mivorio.dev137436.app217465.Radio25434.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
				
            final String filename = intent.getStringExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME");
            // If the caller sends no max age, a one-day limit applies; a value of zero or less
            // disables the age check in loadPlaylist.
            final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
            if(filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else {
               final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					
               // Any of the three cancel signals wins over the load result, including a builder
               // left cancelled by an earlier EXPAND.
               if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                     (playlistExpander != null && playlistExpander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else {
                  if(loadedPlaylist != null) {
                     if(loadedPlaylist != null) {
                        Intent result = new Intent();
                        result.setAction("com.mivorio.dev137436.app217465.Radio25434.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast, so a receiver can fetch it with
                        // getCurrentPlaylist straight away.
                        setCurrentPlaylist(loadedPlaylist);
                        result.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(result);
                     }
                  }
                  else {
                     Intent result = new Intent();
                     result.setAction("com.mivorio.dev137436.app217465.Radio25434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     result.addCategory(Intent.CATEGORY_DEFAULT);
                     // The status lets receivers tell STALE, NOT_FOUND or ERROR_LOADING apart.
                     result.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.STATUS", status.name());
                     result.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", filename);
                     sendBroadcast(result);
                  }
               }
            }
         }
         else if("com.mivorio.dev137436.app217465.Radio25434.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
				
            final Playlist playlist = getCurrentPlaylist();
            Playlist loadedPlaylist = null;
				
            if(playlist != null) {
               final String playlistId = playlist.id;
					
               final int filesResId, titlesResId, descriptionsResId, trackTypesResId;
               // Each id defaults to 0 when absent; res.getStringArray throws
               // Resources.NotFoundException for an id with no resource, so callers supply all
               // four.
               filesResId = intent.getIntExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILES_RES_ID", 0);
               titlesResId = intent.getIntExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.TITLES_RES_ID", 0);
               descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
               final String filename = intent.getStringExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME");
               // With a null filename, !"".equals(null) is true, so the flag alone decides;
               // savePlaylist then reports ERROR_SAVING for the null name.
               final boolean saveAfterExpanding = !"".equals(filename) &&
                     intent.getBooleanExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
               if(cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  return;
               }
               else if(playlist != null) {
                  Resources res = getResources();// context is just our service instance
						
                  if(res != null) {
                     // builder and playlistExpander are the same object; the field assignment lets
                     // onStartCommand and onDestroy cancel this build.
                     Playlist.PlaylistBuilder builder =
                           playlistExpander = new Playlist.PlaylistBuilder(playlist.id,
                                 playlist.title);
							
                     if(playlistExpander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
								
                        // Playback settings are copied from the current playlist. The tracks are
                        // rebuilt from four parallel string arrays, with index i of each array
                        // describing one track.
                        builder.shuffleMode = playlist.shuffleMode;
                        builder.repeatMode = playlist.repeatMode;
                        builder.fadeEnabled = playlist.fadeEnabled;
                        builder.skipEnabled = playlist.skipEnabled;
                        loadedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }
					
               // Checked after building, so a cancel during addTracks gives CANCELLED_EXPANDING
               // even when a playlist was produced.
               if(playlistExpander != null && playlistExpander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else if(loadedPlaylist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
						
                  if(loadedPlaylist != null) {
                     Intent result = new Intent();
                     result.setAction("com.mivorio.dev137436.app217465.Radio25434.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     result.addCategory(Intent.CATEGORY_DEFAULT);
                     // The expanded playlist replaces the current one before receivers are told.
                     setCurrentPlaylist(loadedPlaylist);
                     result.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                     sendBroadcast(result);
                  }
						
                  // Saving follows the EXPANDED broadcast, so the status goes from EXPANDED to
                  // SAVING and then to SAVED or ERROR_SAVING.
                  if(saveAfterExpanding) {
                     savePlaylist(loadedPlaylist, filename);
                  }
               }
               else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else {
               // No current playlist, which is the case when no LOAD or setCurrentPlaylist has run
               // yet.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if("com.mivorio.dev137436.app217465.Radio25434.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
				
            // Saves whatever playlist is current; if none is set, savePlaylist reports
            // ERROR_SAVING.
            Playlist currentPlaylist = getCurrentPlaylist();
            String filename = intent.getStringExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME");
				
            savePlaylist(currentPlaylist, filename);
         }
         else if("com.mivorio.dev137436.app217465.Radio25434.PlaylistManager.action.CANCEL".equals(action)) {
            // the cancelled flag is set by onStartCommand(Intent,int,int)
         }
      }
   }
	
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Runs on the main thread before the intent is queued, so a CANCEL takes effect on work
      // already running on the worker.
      if(intent != null) {
         final String intentAction = intent.getAction();
			
         if("com.mivorio.dev137436.app217465.Radio25434.PlaylistManager.action.CANCEL".equals(intentAction)) {
            cancelled = true;
				
            if(playlistLoader != null) {
               playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
				
            if(playlistExpander != null) {
               playlistExpander.cancel();
            }
				
            // Stopping the service triggers onDestroy. The CANCEL intent is still passed to super
            // below, and onHandleIntent treats it as a no-op.
            stopSelf();
         }
      }
		
      return super.onStartCommand(intent, flags, startId);
   }
}
