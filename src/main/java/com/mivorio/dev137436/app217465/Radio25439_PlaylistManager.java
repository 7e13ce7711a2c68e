/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast in the default category. Progress is written as a
 * PlaylistStatus name to shared preferences, so readStatus and the is… helpers can query it from
 * any ContextWrapper without binding to the service. The static current playlist links the
 * actions: a successful load or expand replaces it, and expand and save read it, so an expand
 * needs a playlist set beforehand. Cancel requests arrive on the main thread through
 * onStartCommand and reach the running work through volatile fields that the worker checks.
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

public class Radio25439_PlaylistManager extends IntentService {
    /**
     * Name of the shared preferences file that holds the status under STATE_STATUS; it is opened
     * in MODE_PRIVATE both for reading and for writing.
     */
    public static final String PREF_NAME = "com.mivorio.dev137436.app217465.Radio25439.PlaylistManager";
    static final String STATE_STATUS = "STATUS";

    public Radio25439_PlaylistManager() {
        super("Radio25439_PlaylistManager");
    }

    /**
     * Shared by every instance of the service and by callers of the static accessors; written from
     * the worker thread by load and expand.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Service actions and broadcast actions are all formed by appending a suffix to this prefix,
     * so receivers must register for the exact combined string.
     */
    static final String BC_PREFIX = "com.mivorio.dev137436.app217465.Radio25439.PlaylistManager";

    static final String ACTION_CANCEL = BC_PREFIX + ".action.CANCEL";
    static final String BC_ERROR = BC_PREFIX + ".broadcast.ERROR";
    static final String ACTION_EXPAND = BC_PREFIX + ".action.EXPAND";
    static final String BC_PLAYLIST_EXPANDED = BC_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_LOAD = BC_PREFIX + ".action.LOAD";
    static final String BC_PLAYLIST_LOADED = BC_PREFIX + ".broadcast.PLAYLIST_LOADED";
    static final String BC_PLAYLIST_NOT_LOADED = BC_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_SAVE = BC_PREFIX + ".action.SAVE";
    static final String BC_PLAYLIST_SAVED = BC_PREFIX + ".broadcast.PLAYLIST_SAVED";

    static final String EXTRA_FILENAME = "com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app217465.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.mivorio.dev137436.app217465.PlaylistManager.extra.STATUS";

    // expansion
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app217465.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app217465.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app217465.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app217465.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // loading
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app217465.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * In-memory copy of the last status written; broadcastError and the not-loaded broadcast
     * report it, and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and every save; onStartCommand and onDestroy mark whichever one is
     * current as cancelled.
     */
    private volatile Playlist.PlaylistFile loader;

    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app217465.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Replaced by every expand that gets Resources; cancelled from the main thread through
     * cancel().
     */
    private volatile Playlist.PlaylistBuilder expander;

    // flag indicating cancellation
    // - doesn't cancel saving
    private volatile boolean cancelled;

    /**
     * These checks read the persisted status, not the field, so they report the last status
     * written even after the service instance has gone.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus oldStatus = readStatus(contextWrapper);
        return oldStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus oldStatus = readStatus(contextWrapper);
        return oldStatus == PlaylistStatus.LOADING
                || oldStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus oldStatus = readStatus(contextWrapper);
        return oldStatus == PlaylistStatus.SAVING
                || oldStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancelled
     * load without an exception leaves the status unchanged; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMillis) {
        // playlist read from file
        // - null if stale or on any error
        Playlist loaded = null;

        // currentTime is taken before load(), so the time spent parsing is not counted in the
        // file's age.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // current time
                final long currentTime = System.currentTimeMillis();
                // load and parse
                loader.load(this, filename);

                // Age check, for example with the default limit of 86,400,000 ms: a file modified
                // two hours earlier has age 7,200,000, so it is FRESH. A limit of zero or less
                // accepts any age. A negative age (modification time later than the clock) is
                // STALE.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // age
                    final long age = currentTime - loader.lastModified;
                    // if has been created recently
                    if (maxAgeInMillis <= 0
                            || (age >= 0 && age <= maxAgeInMillis)) {
                        loaded = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    // A cancelled loader that has not failed matches neither branch, so the status
                    // stays LOADING and the caller decides what to report.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass of it;
                // otherwise a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loaded;
    }


    /**
     * A null playlist, a null filename or an empty filename goes straight to ERROR_SAVING and an
     * error broadcast. Success sends BC_PLAYLIST_SAVED and returns before the error path. An
     * IOException falls through to that same error path.
     */
    private void savePlaylist(final Playlist toSave, final String filename) {
        if (toSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, so a cancel during saving would mark this saver; onDestroy
            // skips it while the status is SAVING.
            loader = new Playlist.PlaylistFile(toSave);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction(BC_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(savedIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns UNKNOWN when the key is absent. A stored string that is not a constant name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus re = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(STATE_STATUS)) {
                re = PlaylistStatus.valueOf(prefs.getString(STATE_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return re;
    }

    /**
     * commit() writes synchronously, so a readStatus from another component sees the new value as
     * soon as this returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATE_STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }

    }

    /**
     * The reason travels in EXTRA_STATUS, taken from the current status, so setStatus must be
     * called before this. Filename and playlist ID are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String toExpand) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BC_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (toExpand != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, toExpand);
        }
        sendBroadcast(errorIntent);

    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not cancelled, so a write that has started is left to finish
        // during shutdown.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(final Intent intent) {
        boolean loadedSuccessfully;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // load from file

                setStatus(PlaylistStatus.LOADING);
                // file to load
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // freshness
                final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);


                if (filename != null && !"".equals(filename)) {
                    final Playlist loaded = loadPlaylist(filename, maxAgeInMillis);

                    // Any of the three cancellation sources turns the result into
                    // CANCELLED_LOADING, including a loader cancelled without failing, which
                    // loadPlaylist left as LOADING.
                    if (!cancelled &&
                            (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {

                        // if loaded successfully
                        if (loaded != null) {
                            // broadcast result
                            loadedSuccessfully = loaded != null;
                            // broadcast if one exists
                            if (loadedSuccessfully) {
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BC_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist becomes current before the broadcast is sent, so
                                // receivers can read it with getCurrentPlaylist.
                                setCurrentPlaylist(loaded);
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(loadedIntent);
                            }
                        } else {
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BC_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status carries the reason set by loadPlaylist, such as
                            // NOT_FOUND, STALE or ERROR_LOADING.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename is reported without touching the file system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                final Playlist toExpand = getCurrentPlaylist();
                // tracks from resources
                String[] files = null;
                if (toExpand != null) {
                    final String toExpandID = toExpand.id;
                    String[] titles = null;
                    String[] descriptions = null;
                    // resource ids
                    final int fileRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist receives null and reports ERROR_SAVING after EXPANDED has been
                    // broadcast.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // if cancelled
                    if (cancelled) {
                        // Only a cancel that came before this point is caught here; a cancel
                        // during building is caught by the expander check below.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                        return;
                    } else {
                        if (toExpand != null) {
                            // get resources
                            final Resources res = getResources();
                            if (res != null) {
                                // The new builder keeps the source playlist's id and title, so
                                // BC_PLAYLIST_EXPANDED reports the same ID that was expanded.
                                expander = new Playlist.PlaylistBuilder(toExpand.id,
                                        toExpand.title);
                                if (expander != null) {
                                    // tracks from resources
                                    files = res.getStringArray(fileRes);
                                    titles = res.getStringArray(titleRes);
                                    descriptions = res.getStringArray(descriptionRes);
                                    final String trackTypeStrings[] = res.getStringArray(trackTypeRes);

                                    // copy settings from existing playlist
                                    expander.playOrder = toExpand.playOrder;
                                    expander.repeatMode = toExpand.repeatMode;
                                    expander.shuffleMode = toExpand.shuffleMode;
                                    expander.trackLimit = toExpand.trackLimit;

                                    // build expanded playlist
                                    expanded = expander.addTracks(files, titles, descriptions, trackTypeStrings).build();
                                }
                            }
                        }
                    }

                    // if cancelled during expansion
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                    } else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expanded != null) {
                                final Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BC_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is swapped before the broadcast, so receivers see
                                // the expanded version.
                                setCurrentPlaylist(expanded);
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                sendBroadcast(expandedIntent);
                            }
                            // Saving runs after the expanded broadcast, and the final status then
                            // becomes SAVED or ERROR_SAVING, not EXPANDED.
                            if (saveAfterExpanding) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, toExpandID);
                        }
                    }
                } else {
                    // With no current playlist there is no ID to report, so the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; setting it here first makes the status
                // readable before the filename is checked.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            }
        }
    }


}
