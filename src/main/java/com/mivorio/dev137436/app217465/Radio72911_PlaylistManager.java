/*
 * Runs playlist work on the IntentService worker thread: load a playlist file, expand the current
 * playlist from string-array resources, save it, or cancel. Each result goes out as a broadcast
 * carrying the filename, playlist id or status name. The progress status is kept in a field and
 * also written to SharedPreferences, so other components can poll it through the static helpers.
 * The static current playlist links the actions: a load or expand sets it, while expand and save
 * read it. A playlist therefore has to be loaded, or set through setCurrentPlaylist, before
 * ACTION_EXPAND or ACTION_SAVE can succeed.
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
 * An {@link IntentService} subclass for managing playlists.
 */
public class Radio72911_PlaylistManager extends IntentService {
    /**
     * Action strings that onHandleIntent and onStartCommand match against the incoming intent's
     * action; any other action is ignored.
     */
    public static final String ACTION_LOAD =
            "com.mivorio.dev137436.app217465.Radio72911.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE =
            "com.mivorio.dev137436.app217465.Radio72911.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND =
            "com.mivorio.dev137436.app217465.Radio72911.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL =
            "com.mivorio.dev137436.app217465.Radio72911.PlaylistManager.action.CANCEL";

    /**
     * Extra keys used both in request intents and in the result broadcasts; EXTRA_STATUS carries a
     * PlaylistStatus name.
     */
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS =
            "com.mivorio.dev137436.app217465.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev137436.app217465.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev137436.app217465.PlaylistManager.extra.MAX_AGE_MILLISECS";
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

    /**
     * Broadcast actions sent with CATEGORY_DEFAULT; every failure path sends BROADCAST_ERROR,
     * except a load that merely found a stale or missing file.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev137436.app217465.Radio72911.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev137436.app217465.Radio72911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev137436.app217465.Radio72911.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev137436.app217465.Radio72911.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev137436.app217465.Radio72911.PlaylistManager.broadcast.ERROR";


    /**
     * SharedPreferences file that holds the last status written by setStatus, so it can be read
     * without a running service instance.
     */
    private static final String PREFS_FILENAME =
            "com.mivorio.dev137436.app217465.Radio72911.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // statics shared with service class
    private static Playlist currentPlaylist = null;
    /**
     * Reads the persisted status by name and returns UNKNOWN if no status has been written yet;
     * the stored name must match a PlaylistStatus constant for valueOf to succeed.
     */
    static PlaylistStatus getStatus(ContextWrapper contentWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contentWrapper.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                String statusName = settings.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }
    /**
     * Callers can use this to avoid starting a second load or expansion while one is in progress;
     * it reflects only the last persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contentWrapper) {
        PlaylistStatus status = getStatus(contentWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }
    /**
     * True while a save is running or while an expansion that may end in a save is running.
     */
    static boolean isSavingOrExpanding(ContextWrapper contentWrapper) {
        PlaylistStatus status = getStatus(contentWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }
    static boolean isExpanding(ContextWrapper contentWrapper) {
        PlaylistStatus status = getStatus(contentWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }
    /**
     * Returns the shared playlist set by the last successful load or expansion, or by
     * setCurrentPlaylist; null until one of those happens.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    // if we want to set the playlist without loading it
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // instance variables
    private volatile Playlist.PlaylistFile storage;
    /**
     * Volatile so that onStartCommand, running on the main thread, sees the builder created on the
     * worker thread and can cancel it mid-build.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Mirrors the persisted status; broadcastError and the not-loaded broadcast read it, so
     * setStatus must run before either one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request; the worker checks it after a load and before an expansion
     * starts.
     */
    private volatile boolean cancelled;

    public Radio72911_PlaylistManager() {
        super("Radio72911_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread as soon as an intent is delivered, whereas onHandleIntent handles
     * intents one at a time in order. Handling cancel here lets it reach a load or expansion that
     * is already running instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // if this is a request to cancel, set the flag first
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service triggers onDestroy, which cancels any storage or builder
                // that is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A running save is left alone so that the file is not cut off partway; only a pending or
     * running load and any expansion are cancelled.
     */
    @Override
    public void onDestroy() {
        // ensure playlist building is cancelled, unless a save is pending
        if (status != PlaylistStatus.SAVING && storage != null) {
            if (storage.isPending() || storage.isRunning()) {
                storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example of the age check: with a one-hour max age, a file last modified two
                // hours ago comes back as STALE with no playlist. A max age of zero or less turns
                // the check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // if no filename was provided, then can't do much
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // shutdown service if requested
                    if (cancelled || storage != null && storage.isCancelled()
                            || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // return the playlist by broadcasting it
                            if (playlist != null) {
                                Intent resultIntent = new Intent();
                                resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is set before the broadcast goes out, so
                                // receivers can call getCurrentPlaylist when they get it.
                                currentPlaylist = playlist;
                                resultIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(resultIntent);
                            }
                        } else {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is STALE, NOT_FOUND or ERROR_LOADING as set by
                            // loadPlaylist.
                            // This lets receivers tell a stale cache from a missing file.
                            resultIntent.putExtra(EXTRA_STATUS, status.name());
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(resultIntent);
                        }
                    }
                }
            }
            // in this case, we have a playlist at this point, we're just expanding the files
            // so EXTRA_PLAYLIST_ID is not needed
            // all we need is the files, titles, etc.
            else if (ACTION_EXPAND.equals(action)) {
                // The status is set before the playlist check, so isLoadingOrExpanding reports
                // true even for a request that fails at once for lack of a playlist.
                setStatus(PlaylistStatus.EXPANDING);
                // get the current playlist
                Playlist currPlaylist = currentPlaylist;
                if (currPlaylist != null) {
                    String playlistId = currPlaylist.id;
                    // All four resource ids must name string arrays; a missing extra defaults to
                    // 0, which getStringArray cannot resolve.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving requires the flag and a filename that is not empty; a null filename
                    // passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    // if cancelled, return error
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currPlaylist.id);
                        return;
                    }
                    // if we have a currentPlaylist, we can expand
                    else if (currPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // go ahead and expand
                            expander = new Playlist.PlaylistBuilder(currPlaylist.id, currPlaylist.title);
                            if (expander != null) {
                                String[] inFiles = res.getStringArray(filesResId);
                                String[] inTitles = res.getStringArray(titlesResId);
                                String[] inDescriptions = res.getStringArray(descsResId);
                                String[] inTrackTypes = res.getStringArray(trackTypesResId);
                                // set attributes on builder
                                expander.description = currPlaylist.description;
                                expander.author = currPlaylist.author;
                                expander.imageUrl = currPlaylist.imageUrl;
                                expander.copyright = currPlaylist.copyright;
                                // expand
                                playlist = expander.addTracks(inFiles, inTitles, inDescriptions, inTrackTypes)
                                                    .build();
                            }
                        }
                    }
                    // shutdown service if requested
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);   // will be returned as an error
                    } else {
                        // return the playlist by broadcasting it
                        // (if we were successful)
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                Intent resultIntent = new Intent();
                                resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the shared one before the
                                // broadcast and before any save, so a later ACTION_SAVE writes the
                                // expanded version.
                                currentPlaylist = playlist;
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                sendBroadcast(resultIntent);
                            }
                            // save the playlist if requested
                            if (saveAfterExpanding)
                                savePlaylist(playlist, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the shared playlist is when this request is handled; if it is
                // null, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
                ;
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough, with status FRESH.
     * Otherwise it returns null and leaves the status at STALE, NOT_FOUND or ERROR_LOADING, or
     * unchanged if cancelled, for onHandleIntent to report. The new storage object is put in the
     * field first so that a cancel can mark it while load runs.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // create storage object and use it to load the playlist
        storage = new Playlist.PlaylistFile();
        if (storage != null) {
            try {
                // if age in persistence is greater than acceptable, don't return the item,
                // signal that network must be contacted to load the item
                long playlistAgeMillisecs = 0L;
                long currTimeMillisecs = System.currentTimeMillis();
                storage.load(this, filename);  // make sure the storage is opened and loaded
                if (storage.isCancelled()) {
                    // loading is being cancelled
                } else if (storage.isFailed()) {
                    // the file could not be read as a playlist
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // A negative age means lastModified lies in the future; when a max age is set,
                    // that case is treated as stale as well.
                    playlistAgeMillisecs = currTimeMillisecs -
                            storage.lastModified;
                    if (maxAgeMillisecs > 0L &&
                            (playlistAgeMillisecs < 0L ||
                                    playlistAgeMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // return the playlist from storage
                        playlist = storage.getPlaylist(this);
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

    /**
     * Validates its inputs, then writes the playlist through a new storage object. It ends with
     * either SAVED plus BROADCAST_PLAYLIST_SAVED, or ERROR_SAVING plus BROADCAST_ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // playlist and filename are required fields for save
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        // else we have the required fields, continue with saving
        else {
            setStatus(PlaylistStatus.SAVING);
            // instantiate storage
            storage = new Playlist.PlaylistFile(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // return confirmation by broadcasting the event
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(resultIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field first, then persists the name. commit is synchronous, so a getStatus call
     * made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // persist the status in SharedPreferences so it can be read from outside the service
        SharedPreferences settings = this.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, and adds the filename and playlist id only when they are
     * non-null, so receivers must allow for either extra being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        // return the error by broadcasting it
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(resultIntent);
    }
}
