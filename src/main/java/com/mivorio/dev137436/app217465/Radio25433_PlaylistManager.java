/*
 * Background service that loads, expands and saves a playlist, handling one intent at a time on
 * the IntentService worker thread. LOAD reads a playlist file and checks its age, EXPAND builds a
 * larger playlist from the current one plus string-array resources, SAVE writes the current
 * playlist, and CANCEL is acted on at once in onStartCommand. Results go out as broadcasts, and
 * the loaded or expanded playlist is kept in a static field shared with other code through the
 * static accessors. Each step also persists its PlaylistStatus to private shared preferences, so
 * the static queries can read progress from outside the service.
 */
package com.mivorio.dev137436.app217465;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio25433_PlaylistManager extends IntentService {
    /**
     * Set only by a CANCEL intent in onStartCommand; volatile because that runs on the main thread
     * while onHandleIntent runs on the worker. Nothing here resets it, so it holds for the rest of
     * this instance.
     */
    private volatile boolean cancelled;
    /**
     * Builder for the running EXPAND, kept in a field so onStartCommand and onDestroy can cancel
     * it from another thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Loader or saver for the current LOAD or SAVE; each call replaces it, and cancellation works
     * by setting its state to CANCELLED.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    /**
     * Playlist shared across the process: replaced by a successful LOAD or EXPAND or by
     * setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status written by setStatus, used for the STATUS extra in
     * broadcasts and by onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Radio25433_PlaylistManager() {
        super("Radio25433_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
        return Radio25433_PlaylistManager.currentPlaylist;
    }
    
    /**
     * Returns a playlist only when the file loads without cancellation or failure and is fresh
     * enough; every other path returns null, and all but a cancelled load set a status. A
     * maxAgeMillis of zero or less turns the age check off.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistStore = new Playlist.PlaylistFile();
        if (this.playlistStore != null) {
            try {
                final long currentTimeMillis = System.currentTimeMillis();
                this.playlistStore.load(this, fileName);
                if (this.playlistStore.isCancelled() || this.playlistStore.isFailed()) {
                    // A cancelled load returns without a new status, so it stays at whatever the
                    // caller set, LOADING in onHandleIntent. A failed load reports ERROR_LOADING.
                    if (!this.playlistStore.isCancelled()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Example: with the default 86400000 ms, a file saved 25 hours ago has an age of
                // 90000000 ms, exceeds the limit and gives STALE with a null result.
                final long ageMillis = currentTimeMillis - this.playlistStore.lastModified;
                // A negative age means the saved time lies in the future; treat it as stale too
                if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                	this.setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = this.playlistStore.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                }
            }
            catch (FileNotFoundException e) {
            	this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Reads the persisted status, so it reflects the last step of whichever instance wrote it, or
     * UNKNOWN when nothing is stored yet. The stored string must equal a PlaylistStatus name for
     * valueOf to succeed.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev137436.app217465.Radio25433.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
        	playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", playlistStatus.name()));
        }
        return playlistStatus;
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Radio25433_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * A null playlist or an empty or null name gives ERROR_SAVING and an ERROR broadcast without
     * touching storage; a successful save gives SAVED and a PLAYLIST_SAVED broadcast carrying the
     * file name.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
        	this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        this.playlistStore = new Playlist.PlaylistFile(playlist);
        if (this.playlistStore == null) {
            return;
        }
        try {
            this.playlistStore.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev137436.app217465.Radio25433.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", fileName);
            this.sendBroadcast(intent);
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        }
    }
    
    /**
     * The field is set first so broadcasts built next use the new status; commit returns only
     * after the write, so a getStatus call made afterwards sees the new value.
     */
    private void setStatus(final PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev137436.app217465.Radio25433.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistStatus.name());
                edit.commit();
            }
        }
    }
    
    /**
     * Every failure or cancellation uses this one ERROR action; receivers tell cases apart by the
     * STATUS extra, and the file name or playlist id is attached only when given.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app217465.Radio25433.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    /**
     * These checks read the persisted status, so they answer from any component even when the
     * service is not running, and a status left by a stopped instance still counts.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // On destruction a pending or running load is marked CANCELLED while a save in progress is
        // left to finish, and any pending or running expansion is cancelled.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isPending() || this.playlistStore.isRunning())) {
            this.playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order; a null intent does
        // nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app217465.Radio25433.PlaylistManager.action.LOAD".equals(action)) {
            	this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME");
                // The age limit is 86400000 ms, 24 hours, when the extra is absent.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                	Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked before the result, so a load stopped midway ends as
                    // CANCELLED_LOADING with an ERROR broadcast even if a playlist came back.
                    if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    	this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                    }
                    else if (playlist == null) {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.mivorio.dev137436.app217465.Radio25433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", fileName);
                        this.sendBroadcast(notLoadedIntent);
                    }
                    else if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.mivorio.dev137436.app217465.Radio25433.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The playlist is stored before the broadcast goes out, so receivers can
                        // read it through getCurrentPlaylist.
                        Radio25433_PlaylistManager.currentPlaylist = playlist;
                        loadedIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", fileName);
                        this.sendBroadcast(loadedIntent);
                    }
                }
                else {
                	this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                }
            }
            else if ("com.mivorio.dev137436.app217465.Radio25433.PlaylistManager.action.EXPAND".equals(action)) {
            	this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist already loaded or set; without one it ends as
                // ERROR_EXPANDING with an ERROR broadcast that has neither file name nor id.
                final Playlist currentPlaylist = Radio25433_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    final Playlist playlist = null;
                    // Each resource id is 0 when its extra is absent, and getStringArray throws
                    // Resources.NotFoundException for an id it cannot find.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A save is requested only when the name is not the empty string; a null name
                    // still passes this check, and if the save is requested savePlaylist then
                    // reports ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist expandedPlaylist = playlist;
                    if (this.cancelled) {
                    	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        expandedPlaylist = playlist;
                        return;
                    }
                    else if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        expandedPlaylist = playlist;
                        if (resources != null) {
                            // The builder takes the current playlist's id and title, copies its
                            // description, image, author and website, then appends tracks from the
                            // four arrays.
                            this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            expandedPlaylist = playlist;
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistBuilder expander = this.expander;
                                expander.description = currentPlaylist.description;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.author = currentPlaylist.author;
                                expander.website = currentPlaylist.website;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    else {
                        expandedPlaylist = playlist;
                    }
                    // expandedPlaylist stays null unless build returns a playlist, so any path
                    // that skips the builder ends as ERROR_EXPANDING.
                    if (this.expander != null && this.expander.isCancelled()) {
                    	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist == null) {
                    	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                    	this.setStatus(PlaylistStatus.EXPANDED);
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.mivorio.dev137436.app217465.Radio25433.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        Radio25433_PlaylistManager.currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.sendBroadcast(expandedIntent);
                        // The save runs within this same intent after PLAYLIST_EXPANDED is sent,
                        // and its status replaces EXPANDED.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, fileName);
                        }
                    }
                }
                else {
                	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev137436.app217465.Radio25433.PlaylistManager.action.SAVE".equals(action)) {
            	// SAVE writes whatever playlist is current when the intent is handled, including
            	// one produced by an earlier EXPAND.
            	this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Radio25433_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev137436.app217465.Radio25433.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // CANCEL is handled here because onStartCommand runs on the main thread as soon as the
        // intent arrives, while onHandleIntent would reach it only after the intents queued before
        // it. It raises the flag, marks any loader and builder cancelled, and asks the service to
        // stop.
        if (intent != null && "com.mivorio.dev137436.app217465.Radio25433.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                this.playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent is still queued through the superclass, and onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
