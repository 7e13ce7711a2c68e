/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported by broadcast, and a status name is stored in private shared preferences
 * so other components can poll progress through the static helpers. LOAD accepts a file only if
 * its modification time is within a maximum age. EXPAND builds a playlist from the current one
 * plus four string-array resources and can save it afterwards; SAVE writes the current playlist.
 * Loaded or expanded playlists go into a static field, and a CANCEL intent is caught in
 * onStartCommand to mark the active loader and builder cancelled.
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

public class Radio25437_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by static callers. It is replaced after a successful load or
     * expand, or by setPlaylist, and is the input for EXPAND and SAVE.
     */
    static private Playlist currentPlaylist;
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader or saver in use; onStartCommand and onDestroy mark it cancelled from the main
     * thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Kept in a field so a CANCEL or onDestroy on the main thread can cancel an expansion that is
     * still building.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent; checked after a load finishes and before an expansion starts.
     */
    private volatile boolean cancelled;

    public Radio25437_PlaylistManager() {
        super("Radio25437_PlaylistManager");
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Reads the value written by updateStatus, or UNKNOWN if the key was never written. It reads
     * preferences rather than the instance field, so it works when no service instance is running.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev137436.app217465.Radio25437.PlaylistManager", (Context.MODE_PRIVATE));
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // The stored string always matches a constant name, because updateStatus writes
                // status.name().
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist that a later SAVE or EXPAND intent will use.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, the file object is not marked cancelled, so a save under way when the
        // service is destroyed is left to run.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app217465.Radio25437.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is shown only until loadPlaylist replaces it with FRESH, STALE,
                // NOT_FOUND or ERROR_LOADING.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, i.e. 24 hours.
                final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // CANCEL arrived is discarded and reported as CANCELLED_LOADING instead of
                    // published.
                    if (cancelled
                            || ((playlistFile != null) && playlistFile.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev137436.app217465.Radio25437.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio25437_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev137436.app217465.Radio25437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, e.g. STALE for a file older than
                        // the limit, so receivers can tell stale from missing or failed files.
                        broadcast.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    // Reached for a null or empty filename.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.mivorio.dev137436.app217465.Radio25437.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist playlist = null;
                Playlist inputPlaylist = currentPlaylist;
                if (inputPlaylist != null) {
                    playlistId = inputPlaylist.id;
                    // Resource ids default to 0; the four arrays are read together and passed to
                    // addTracks.
                    int filesId = intent.getIntExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilename = intent.getStringExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME");
                    boolean saveAfter = intent.getBooleanExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A null filename keeps saveAfter true here because "".equals(null) is false;
                    // savePlaylist then rejects it and broadcasts ERROR_SAVING.
                    saveAfter = saveAfter && !"".equals(saveFilename);

                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    }
                    else if (inputPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before building so onStartCommand can cancel it
                            // while addTracks runs.
                            expander = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                // Carries the input playlist's metadata over to the expanded one.
                                expander.description = inputPlaylist.description;
                                expander.website = inputPlaylist.website;
                                expander.author = inputPlaylist.author;
                                expander.imageUrl = inputPlaylist.imageUrl;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked before the result so a cancelled build is reported as
                    // CANCELLED_EXPANDING even if it returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev137436.app217465.Radio25437.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before any save, so receivers of the expanded broadcast
                            // see the new playlist even if the following save fails.
                            Radio25437_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }
                        // Runs inside the same intent, moving status from EXPANDED to SAVING and
                        // then SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(playlist, saveFilename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist to expand; playlistId is still null, so the error
                    // broadcast carries no id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ("com.mivorio.dev137436.app217465.Radio25437.PlaylistManager.action.SAVE".equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current when this intent is handled; a null playlist
                // ends in ERROR_SAVING.
                savePlaylist(Radio25437_PlaylistManager.currentPlaylist, filename);
            }
            else if ("com.mivorio.dev137436.app217465.Radio25437.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while an earlier intent is still being handled. The CANCEL intent is still passed
        // to super and queued, where onHandleIntent ignores it.
        if ((intent != null) && "com.mivorio.dev137436.app217465.Radio25437.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the system to stop the service; onDestroy then cancels any loader or builder
            // that is still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the parsed playlist only when the file loads, is not cancelled and is fresh enough;
     * every other path returns null after recording why in the status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward its age.
                final long currentMillisecs = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (! playlistFile.isCancelled()) {
                    if (playlistFile.isFailed()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    } else {
                        // Example: maxAge 86400000 and a file modified 25 hours ago give age
                        // 90000000, which exceeds the limit, so STALE is set and null returned
                        // without parsing. A modification time in the future gives a negative age
                        // and is also STALE; a maxAge of zero or less skips the check.
                        final long ageMillisecs = currentMillisecs - playlistFile.lastModified;
                        if (maxAgeMillisecs > 0) {
                            if ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)) {
                                updateStatus(PlaylistStatus.STALE);
                                return playlist;
                            }
                        }
                        // Parsed only after the freshness check passes.
                        playlist = playlistFile.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of it; it gives a missing file its own NOT_FOUND status.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Success broadcasts the saved broadcast and returns early. A null playlist, a null or empty
     * filename, or an IOException all fall through to the shared error report at the end.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // Replaces the field so CANCEL targets the saver; onDestroy leaves it alone while
            // status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev137436.app217465.Radio25437.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the instance field used in broadcasts and the stored copy read by readStatus. commit
     * writes synchronously, so a caller checking status right after a broadcast sees the new
     * value.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        String statusName = status.name();
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app217465.Radio25437.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", statusName);
                editor.commit();
            }
        }
    }

    /**
     * Always includes the current status; the filename and playlist id are added only when
     * non-null, so a receiver must treat either as optional.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev137436.app217465.Radio25437.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }
}
