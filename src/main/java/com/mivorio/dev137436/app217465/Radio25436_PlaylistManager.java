/*
 * Runs playlist work on the IntentService worker thread in response to intents. LOAD reads a
 * playlist file and accepts it only if it is younger than a maximum age. EXPAND rebuilds the
 * current playlist from four string-array resources, and SAVE writes the current playlist to a
 * named file. Each step records a PlaylistStatus through updateStatus, which keeps it in a field
 * for broadcasts and commits it to shared preferences, where readStatus and the static is… helpers
 * poll it. Results go out as broadcasts, and a successful load or expand replaces the static
 * current playlist. A CANCEL intent is handled in onStartCommand on the main thread: it sets a
 * flag and marks the live loader or builder as cancelled, and the worker checks these between
 * steps.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio25436_PlaylistManager extends IntentService
{
    /**
     * The name passed to IntentService labels its worker thread.
     */
    public Radio25436_PlaylistManager()
    {
        super("Radio25436_PlaylistManager");
    }

    /**
     * Loader or saver for the file step in progress, replaced on each load and save.
     * onStartCommand and onDestroy read it from the main thread while the worker writes it, hence
     * volatile.
     */
    private volatile Playlist.PlaylistFile fileStore;
    /**
     * Builder from the latest EXPAND. It stays set afterwards, so a later LOAD also checks whether
     * it was cancelled.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent and not reset anywhere in this class. Once set, every later LOAD in
     * this instance ends as CANCELLED_LOADING and every later EXPAND as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Status of this instance, whose name is what broadcasts report; other components read the
     * copy kept in shared preferences instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Shared across instances. It is set by a successful load or expand and by setCurrentPlaylist,
     * and it is the input of EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Preferences file holding the status under the PLAYLIST_STATUS_PREF key.
     */
    static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev137436.app217465.Radio25436.PlaylistManager";
    static final String PLAYLIST_STATUS_PREF = "STATUS";
    static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev137436.app217465.Radio25436.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev137436.app217465.Radio25436.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev137436.app217465.Radio25436.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev137436.app217465.Radio25436.PlaylistManager.action.CANCEL";
    
    // files resource id
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app217465.PlaylistManager.extra.FILES_RES_ID";
    // titles resource id
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app217465.PlaylistManager.extra.TITLES_RES_ID";
    
    // descriptions resource id
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app217465.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app217465.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_FILENAME = "com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME";
    /**
     * Maximum file age in milliseconds for LOAD; zero or less accepts any age.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app217465.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app217465.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Broadcast actions, each sent with CATEGORY_DEFAULT.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app217465.Radio25436.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app217465.Radio25436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app217465.Radio25436.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app217465.Radio25436.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev137436.app217465.Radio25436.PlaylistManager.broadcast.ERROR";
    
    /**
     * EXTRA_STATUS carries a PlaylistStatus name, EXTRA_PLAYLIST_ID a playlist id.
     */
    static final String EXTRA_STATUS = "com.mivorio.dev137436.app217465.PlaylistManager.extra.STATUS";    
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app217465.PlaylistManager.extra.PLAYLIST_ID";
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    
    
    /**
     * Reads the most recent status stored in the shared preferences of the given context.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        // Returns UNKNOWN when the preferences are absent or hold no status; otherwise the stored
        // name is mapped back to its enum constant.
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        // Mode 0 is MODE_PRIVATE, the same file updateStatus writes.
        SharedPreferences p = wrapper.getSharedPreferences(Radio25436_PlaylistManager.PLAYLIST_MANAGER_PREFS,0);
        if (p != null && p.contains(Radio25436_PlaylistManager.PLAYLIST_STATUS_PREF)) {
            s = PlaylistStatus.valueOf(p.getString(Radio25436_PlaylistManager.PLAYLIST_STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }
    
    /**
     * Installs the playlist that later EXPAND and SAVE intents will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio25436_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Returns a playlist only for a fully loaded file that is fresh enough, and otherwise null.
     * Whenever a reason applies, it is left in the status for the caller's NOT_LOADED broadcast.
     */
    private Playlist loadPlaylist(String name, long maxAgeMilliSecs) {
        Playlist result = null;
        // A new loader per call, stored in the field so that a CANCEL on the main thread can mark
        // it while load runs.
        this.fileStore = new Playlist.PlaylistFile();
        if (this.fileStore != null) {
            try {       
                // The clock is read before loading, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                this.fileStore.load(this,name);
                
                // The file is read only when the loader reports neither cancelled nor failed; a
                // reported failure sets ERROR_LOADING, and a cancel returns null and leaves the
                // status as it was.
                if (!this.fileStore.isCancelled() && !this.fileStore.isFailed()) {
                    
                    // Example: with the one-day default of 86400000 ms, a file modified 90000000
                    // ms before now is STALE and yields null, while one modified an hour before is
                    // FRESH.
                    long age = now - this.fileStore.lastModified;
                    // A negative age (a modification time after now) counts as stale unless the
                    // limit is zero or less.
                    if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                        // The playlist is fetched only on the fresh branch, so a stale file never
                        // becomes a result.
                        result = this.fileStore.getPlaylist(this);
                        this.updateStatus(PlaylistStatus.FRESH);
                    } else {
                        this.updateStatus(PlaylistStatus.STALE);
                    }
                } else if (this.fileStore.isFailed()) {
                    this.updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException nf) {
                this.updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    
    /**
     * attempt to save the given playlist, broadcasting the result
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            // Set here as well as in the SAVE branch because EXPAND calls this directly after
            // setting EXPANDED.
            this.updateStatus(PlaylistStatus.SAVING);
            // Storing the saver in fileStore matters to onDestroy, which leaves it alone while the
            // status is SAVING.
            this.fileStore = new Playlist.PlaylistFile(playlist);
            if (this.fileStore == null) {
                return;
            }
            try {
                this.fileStore.save(this, fileName);
                
                this.updateStatus(PlaylistStatus.SAVED);
                
                
                // notify listeners that the playlist has been saved
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Radio25436_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                
                broadcastIntent.putExtra(Radio25436_PlaylistManager.EXTRA_FILENAME, fileName);      
                
                sendBroadcast(broadcastIntent);
                // The return keeps the success path out of the error report below.
                return;
            
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        
        // Reached by rejected arguments and by a failed write alike.
        this.updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The field feeds the status names in broadcasts; the preference copy serves the static
     * readers that have no service instance.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        
        // save most recent status to shared preferences, for other classes to query
        SharedPreferences p = this.getSharedPreferences(Radio25436_PlaylistManager.PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(Radio25436_PlaylistManager.PLAYLIST_STATUS_PREF, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before the next broadcast goes out.
                e.commit();
            }
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        // this should all be done by onStartCommand, if ACTION_CANCEL is provided
        // but in case it isn't ...
        if (this.status != PlaylistStatus.SAVING) {
            if (this.fileStore != null && (this.fileStore.isPending() || this.fileStore.isRunning())) {
                this.fileStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        // The builder is cancelled regardless of any save in progress.
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
        // worker is still busy with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (Radio25436_PlaylistManager.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.fileStore != null) {                
                    this.fileStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // The CANCEL intent still reaches super below and is queued, and onHandleIntent
                // does nothing with it.
                this.stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Handles one queued intent at a time on the worker thread. Each branch first sets a working
     * status, then ends in a result broadcast or broadcastError.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                this.updateStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 1000*60*60*24 = 86,400,000 ms, one day.
                long maxAgeMilliSeconds =  intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (fileName != null && !"".equals(fileName)) {
                    // load the playlist 
                    Playlist playlist = this.loadPlaylist(fileName, maxAgeMilliSeconds);
                    // A result is reported only if no cancel arrived, the loader does not report
                    // cancelled, and any expander left from an earlier EXPAND is not cancelled.
                    // Otherwise the load ends as CANCELLED_LOADING.
                    if (!this.cancelled && (this.fileStore == null || !this.fileStore.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        
                        if (playlist != null) {
                            // notify listeners that the playlist has been loaded
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Radio25436_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                // The static playlist changes only on a load that is reported as
                                // successful.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(Radio25436_PlaylistManager.EXTRA_FILENAME, fileName);
                                
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // report that the playlist could not be loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Radio25436_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            broadcastIntent.putExtra(Radio25436_PlaylistManager.EXTRA_STATUS, this.status.name()); 
                            broadcastIntent.putExtra(Radio25436_PlaylistManager.EXTRA_FILENAME, fileName);  
                            sendBroadcast(broadcastIntent);
                        }
                        
                    } else {
                        // cancelled before or during loading
                        this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        // The error broadcast carries CANCELLED_LOADING and the file name.
                        broadcastError(fileName, null);
                    }
                } else {
                    // no file name specified
                    this.updateStatus(PlaylistStatus.ERROR_LOADING);
                    // Here fileName is null or empty; broadcastError omits a null name but sends
                    // an empty one.
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                this.updateStatus(PlaylistStatus.EXPANDING);
                // The current playlist is read once, so setCurrentPlaylist during the build does
                // not change the base.
                Playlist base = currentPlaylist;
                Playlist playlist = null;
                if (base != null) {
                    final String baseId = base.id;
                    // Missing ids default to 0. The four arrays fetched from them go together to
                    // addTracks.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: an empty name gives false whatever the boolean extra says. A
                    // missing name with the extra true gives true, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A CANCEL received earlier ends the expansion before any builder is made.
                    if (this.cancelled) {
                        this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    } else if (base != null) {
                        Resources res = this.getResources();
                        if (res != null) {                            
                             // The builder takes the base id and title, and the fields copied
                             // below carry over the rest of its metadata, so the result keeps the
                             // base's id.
                             this.expander = new Playlist.PlaylistBuilder(base.id, base.title);
                             if (this.expander != null) {
                                 String[] filenames = res.getStringArray(filesResId);
                                 String[] titles = res.getStringArray(titlesResId);
                                 String[] descriptions = res.getStringArray(descriptionsResId);
                                 String[] trackTypes = res.getStringArray(trackTypesResId);
                                 
                                 Playlist.PlaylistBuilder target = this.expander;
                                 target.createdTime = base.createdTime;
                                 target.tag = base.tag;
                                 target.description = base.description;
                                 target.visible = base.visible;
                                 // The build runs on the worker thread; a CANCEL meanwhile calls
                                 // expander.cancel, which is checked just below.
                                 playlist = target.addTracks(filenames,titles,descriptions,trackTypes).build();

                             }
                            
                        }
                    }
                    
                    // Cancellation is tested before the result, so a playlist from a cancelled
                    // builder is dropped and the current playlist is kept.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseId);
                    }
                    else if (playlist != null) {
                        this.updateStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Radio25436_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before listeners are
                            // told.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(Radio25436_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving follows the EXPANDED broadcast, so listeners hear EXPANDED first
                        // and then SAVED or an error.
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, fileName);
                        }
                    } else {
                        this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, baseId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error carries
                    // neither file name nor id.
                    this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // save the current playlist
                this.updateStatus(PlaylistStatus.SAVING);
                // Saves whatever is current at this moment, which an earlier LOAD or EXPAND may
                // have replaced.
                this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME)); 
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }


    /**
     * Sends the current status name, adding the file name and playlist id only when they are
     * non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio25436_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Radio25436_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(Radio25436_PlaylistManager.EXTRA_FILENAME, fileName);
        }
        
        if (playlistId != null) {
            broadcastIntent.putExtra(Radio25436_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        
        sendBroadcast(broadcastIntent);
    }

    /**
     * These helpers read the persisted status rather than the field, so any component can call
     * them without a service instance; they reflect the last status written.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return Radio25436_PlaylistManager.readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = Radio25436_PlaylistManager.readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = Radio25436_PlaylistManager.readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


}
