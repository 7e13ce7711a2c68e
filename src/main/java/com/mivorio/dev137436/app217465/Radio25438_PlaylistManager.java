/*
 * A background service that loads, expands and saves one shared playlist on its worker thread,
 * handling one intent at a time and reporting each outcome by broadcast. onHandleIntent dispatches
 * LOAD, EXPAND and SAVE. LOAD fills the static loadedPlaylist, EXPAND rebuilds it from
 * string-array resources and replaces it, and SAVE writes it to a file, so EXPAND and SAVE rely on
 * an earlier LOAD or setLoadedPlaylist. After construction, status changes go through setStatus,
 * which also stores them in shared preferences so that static helpers such as readStatus and
 * isLoading can query them without an instance. CANCEL is acted on in onStartCommand, which sets a
 * flag and cancels the current store and builder before stopping the service.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio25438_PlaylistManager extends IntentService {
    /**
     * File helper for the current load or save. It is volatile because onStartCommand and
     * onDestroy read it while the worker thread replaces it.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    /**
     * Builder for the current EXPAND, kept in a field so that CANCEL and onDestroy can cancel it
     * while it is building.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set by CANCEL and never cleared. Once it is set, later LOAD and EXPAND requests in this
     * instance end as cancelled, while SAVE does not check it.
     */
    private volatile boolean cancelRequested;
    /**
     * In-memory copy of the status that setStatus also persists. broadcastError and the NOT_LOADED
     * broadcast read it.
     */
    private volatile PlaylistStatus status;
    /**
     * Static, so the playlist outlives any one service instance and is shared by LOAD, EXPAND,
     * SAVE and the accessors below.
     */
    private static Playlist loadedPlaylist;

    public Radio25438_PlaylistManager() {
        super("Radio25438_PlaylistManager");
        // Set directly, not through setStatus, so the persisted value read by readStatus stays
        // whatever an earlier instance stored.
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets callers supply the playlist that EXPAND and SAVE read without running LOAD.
     */
    static void setLoadedPlaylist(Playlist value) {
        loadedPlaylist = value;
    }

    /**
     * Synchronously loads a playlist from the specified file, optionally checking that
     * it's not too old or too new.
     *
     * @param filename File name of playlist
     * @param maxAgeMillisecs maximum allowed age of playlist
     * @return The playlist loaded, or null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null when the read is cancelled (status stays as it was) or failed (status
        // becomes ERROR_LOADING), when the file is stale, missing or unreadable, or when
        // toPlaylist gives null.
        Playlist retVal = null;
        // A fresh store on each call keeps cancel or failure flags from an earlier run from
        // carrying over. It is assigned to the field before load so that CANCEL can reach it
        // mid-read.
        playlistStore = new Playlist.PlaylistFile();
        if (playlistStore != null) {
            try {
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    long age = now - playlistStore.lastModified;
                    // Example: with the default maxAge of 86400000 and a file modified 25 hours
                    // ago, age is 90000000, which exceeds the limit, so the result is STALE and
                    // null. A modification time in the future gives a negative age and is also
                    // stale. A maxAge of 0 or less turns the check off.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        retVal = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return retVal;
    }

    /**
     * Synchronously check the status of the playlist manager, without an instance
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Uses the same preference file and key as setStatus. A stored string that names no
        // PlaylistStatus constant makes valueOf throw.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev137436.app217465.Radio25438.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Save a playlist to a file
     *
     * @param playlist The playlist to save
     * @param filename Filename to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, for example a SAVE sent before any LOAD, ends here. The error broadcast
        // then has no FILENAME extra when filename is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While the status is SAVING, onDestroy leaves the store running so that the write is not
        // cut off.
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistFile(playlist);
        if (playlistStore != null) {
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent savedIntent = new Intent();
                savedIntent.setAction("com.mivorio.dev137436.app217465.Radio25438.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", filename);
                // Only the filename is sent. Receivers that need the playlist use
                // getLoadedPlaylist.
                sendBroadcast(savedIntent);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus value) {
        // The field is set first because callers often call broadcastError right after, and it
        // reads this field.
        status = value;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app217465.Radio25438.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                // commit writes synchronously, so a readStatus call from another component right
                // after sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev137436.app217465.Radio25438.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS is always sent, so callers must set the failing status before calling this.
        // FILENAME and PLAYLIST_ID are added only when they are non-null.
        errorIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * Synchronously check whether the manager is still expanding a playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Synchronously check whether the manager is still loading a playlist, or in the
     * process of expanding a loaded (saved) one.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, because an expand may end
        // with a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Synchronously check whether the manager is still saving a playlist, or expanding one
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Outside a save, a pending or running load is stopped by setting its state directly.
        // During SAVING it is left alone.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        // The builder is cancelled whatever the status, since an expand has no write to protect.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app217465.Radio25438.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is 24 hours.
                final long maxAge = intent.getLongExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                // LOADING has already been persisted, so a missing filename replaces it with
                // ERROR_LOADING before the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load the playlist synchronously
                Playlist playlist = loadPlaylist(filename, maxAge);

                // Check if we've been cancelled while loading,
                // if so do nothing
                if (cancelRequested ||
                        (playlistStore != null && playlistStore.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    // This check runs after the read, so even a successfully read playlist is
                    // dropped if CANCEL arrived meanwhile. The builder test also sees any builder
                    // left by an earlier EXPAND in this instance.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Publish playlist if ok, or send broadcast to show error
                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.mivorio.dev137436.app217465.Radio25438.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is set before the broadcast so that receivers can
                        // fetch it through getLoadedPlaylist as soon as they get the intent.
                        loadedPlaylist = playlist;
                        loadedIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.mivorio.dev137436.app217465.Radio25438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status set by loadPlaylist, such as STALE, NOT_FOUND or
                    // ERROR_LOADING. After a failed read it is ERROR_LOADING.
                    notLoadedIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(notLoadedIntent);
                }
            } else if ("com.mivorio.dev137436.app217465.Radio25438.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads whatever LOAD, a previous EXPAND or setLoadedPlaylist left. If it is null,
                // the request ends with ERROR_EXPANDING and an error broadcast with no id.
                final Playlist playlist = loadedPlaylist;
                Playlist expandedPlaylist = null;

                if (playlist != null) {
                    final String id = playlist.id;
                    // A resource id missing from the intent becomes 0, which names no resource, so
                    // the getStringArray call for it throws.
                    final int filesIdentifier = intent.getIntExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesIdentifier = intent.getIntExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsIdentifier = intent.getIntExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesIdentifier = intent.getIntExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME");
                    // An empty filename turns the save off. A null filename passes this test,
                    // because "".equals(null) is false, and the save then reports ERROR_SAVING.
                    final boolean saveAfterExpand = !"".equals(filename)
                            && intent.getBooleanExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Check if we've been cancelled before expanding,
                    // if so do nothing
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder takes the id and title. The other metadata is copied
                            // onto it below. It is stored in the field before addTracks so that a
                            // CANCEL arriving during the build can reach it.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] fileLocations = resources.getStringArray(filesIdentifier);
                                String[] titles = resources.getStringArray(titlesIdentifier);
                                String[] subTitles = resources.getStringArray(descriptionsIdentifier);
                                String[] trackTypeValues = resources.getStringArray(trackTypesIdentifier);
                                playlistExpander.author = playlist.author;
                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.category = playlist.category;
                                expandedPlaylist = playlistExpander
                                        .addTracks(fileLocations, titles, subTitles, trackTypeValues)
                                        .build();
                            }
                        }
                    }

                    // A cancelled builder takes precedence over any result build returned.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev137436.app217465.Radio25438.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            expandedIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            // The expanded playlist replaces the loaded one before the broadcast,
                            // which carries only the id.
                            loadedPlaylist = expandedPlaylist;
                            sendBroadcast(expandedIntent);
                        }

                        if (saveAfterExpand) {
                            // Runs after the EXPANDED broadcast and moves the status on to SAVED
                            // or ERROR_SAVING, with its own broadcast.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev137436.app217465.Radio25438.PlaylistManager.action.SAVE".equals(action)) {
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME");

                // savePlaylist sets SAVING again, or replaces it with ERROR_SAVING if the playlist
                // or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev137436.app217465.Radio25438.PlaylistManager.action.CANCEL".equals(action)) {
                // nothing to do here...
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is acted on here, not on the worker thread, which may still be busy with the
            // current intent. The flag and state changes let the running load or expand notice.
            if ("com.mivorio.dev137436.app217465.Radio25438.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, but its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
