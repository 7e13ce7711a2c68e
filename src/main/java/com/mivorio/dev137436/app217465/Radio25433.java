/*
 * An Android activity that shows a fixed radio playlist as a RecyclerView list, with play, pause
 * and stop controls that drive the bound AudioService. The playlist is built straight from
 * resource arrays, or, when it needs expanding, is loaded from or expanded into a cache file by
 * Radio25433_PlaylistManager, whose broadcasts come back through PlaylistManagerReceiver. That
 * receiver installs the new list and reconciles it with the playlist the service already holds.
 * AudioServiceReceiver turns playback broadcasts into button, title, seek-bar and blinking-time
 * updates, but only while the service holds this activity's playlist. Context-menu actions set
 * ringtones through a two-step permission flow, start or cancel downloads through
 * AudioCacheService, and fetch track info through metadata tasks and two managed dialogs. onStart
 * binds the service and registers the receivers; onStop undoes both, so every listener lives only
 * between those two calls.
 */
package com.mivorio.dev137436.app217465;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio25433 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Key in the activity's private preferences; savePreferences writes all three keys, and
     * refreshList reads back only LIST_INDEX_PREF_KEY to restore the list's scroll position.
     */
    private static final String PLAYER_STATE_PREF_KEY = "playerState";
    private static final String LIST_INDEX_PREF_KEY = "listIndex";
    private static final String CURRENT_TRACK_PREF_KEY = "currentTrack";

    /**
     * One cache file name shared by the LOAD, SAVE and EXPAND intents sent to the playlist
     * manager, so a list expanded once can be loaded again later.
     */
    private static final String SAVE_PLAYLIST_FILENAME = "Radio25433_playlist.json";

    /**
     * Static, so every instance shares one navigator; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ActivityNavigator navigator = new MivorioActivity.ActivityNavigator();

    /**
     * Bundle keys for the track-info dialog's contents; onSaveInstanceState writes them and
     * onCreate reads them back, so dialog 2 can be filled again after recreation.
     */
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    /**
     * Starts as Color.WHITE; onCreate replaces it with the theme default only while it is still
     * white, and the share actions use its colour name as the fallback text.
     */
    int defaultColor = Color.WHITE;

    private int toolbarColor;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    private String statusText;

    private Playlist playlist;
    /**
     * Ringtone action waiting for a permission: 1 ringtone, 2 notification, 3 alarm, and -1 means
     * nothing pending. The type also serves as the runtime-permission request code, so
     * onRequestPermissionsResult can switch on it.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist row the pending action applies to; -1 when nothing is pending. It is cleared
     * together with pendingRequestType on every cancel, grant or denial path.
     */
    private int pendingItemIndex = -1;
    private AudioService audioService;
    /**
     * Overwritten in onStart from PodcastPreferences.getPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled and cleared in onStop so that a running sync cannot post results to a stopped
     * activity.
     */
    private CacheSyncTask cacheTask;

    private View trackInfoView;

    /**
     * Track-info dialog state: showTrackInfo fills these fields, onPrepareDialog renders them into
     * dialog 2, and they survive recreation through the instance-state bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info lookup is in progress. Context-menu group 6 sets it, onPrepareDialog for
     * dialog 3 consumes it, and it is cleared when a result arrives or the lookup is cancelled. It
     * is saved as a Parcelable so the lookup can restart after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running lookup, held so the progress dialog's cancel and onDestroy can cancel it.
     */
    Cancellable metadataTask;
    /**
     * Url that isNewUrl treats as already failed: a live item with this url skips the server query
     * and shows empty stats. It is volatile so a write from another thread is seen, and it is kept
     * across recreation.
     */
    volatile String lastBadHtml;

    /**
     * Placeholder values; onCreate calls applyTheme, which replaces both from the toolbar theme or
     * from the swatch text colour.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    /**
     * True when the track resources need expanding by the playlist manager. It decides in onCreate
     * whether to load or expand versus build locally, and it gates the reload in onRestart and the
     * save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service exist. onServiceConnected
     * and refreshList check it and clear it after checking; onCreate always resets it to false.
     */
    private boolean pendingPlay;
    /**
     * Set when the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; it stops playTrack
     * and onStart from binding a second time.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStop still unbinds
     * a bind that has not connected yet.
     */
    private boolean bindPending = false;
    /**
     * These four flags gate both the entries onCreateContextMenu adds and the matching actions in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays, shown as an always-visible
     * icon, or is removed.
     */
    private boolean showShare = false;
    /**
     * Next visibility for the elapsed-time view; each blinkTask run applies it and then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Menu item whose action view serves as the refresh spinner. It is null before the menu is
     * built or when the refresh item was removed, and startRefreshAnimation then only records
     * progressPending.
     */
    private MenuItem refreshItem;
    /**
     * Spinner requested while refreshItem did not exist yet; onCreateOptionsMenu starts the
     * animation once the item is there. It is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; set in onCreate when the playlist is
     * expandable.
     */
    private boolean needRefresh;

    /**
     * A no-argument Handler binds to the Looper of the thread that builds the activity, so
     * runnables posted here, as in showTrackInfo, run on the UI thread even when their caller does
     * not.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Filled in by cacheConnection. While it is null, the download and uncache actions fall back
     * to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private CacheHelper cacheHelper;

    /**
     * True while dialog 2 is open; its OK and cancel handlers clear it. It is saved so recreation
     * knows to refill the dialog.
     */
    boolean showingTrackInfo;

    private static boolean flagEnabled = true;

    /**
     * Builds share text for one item as "title (artist, album, year)" using only the parts that
     * are present, appends the url for remote items, falls back to the url when there is no title,
     * and wraps the result in R.string.listening_to. A null item gives an empty title inside that
     * string.
     */
    private String getNowPlayingText(AudioItem currentItem) {
        String title;
        if (currentItem != null) {
            title = currentItem.title;
            if (title != null && title.length() > 0) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Example: title "Song", no artist, album "Live", year "1999" takes the haveAlbum
                // branch and gives "Song (Live, 1999)"; with nothing but a title, no parentheses
                // are added.
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += (", " + album);
                        }
                        if (haveYear) {
                            title += (", " + year);
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += (", " + year);
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items get their url after the parentheses, separated by a space, for
                // example "Song (Live) http…".
                if (currentItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += currentItem.url;
                }
            } else {
                // Without a title, the url alone is used, and it is not appended a second time for
                // remote items.
                String url = currentItem.url;
                if (url != null && url.length() > 0) {
                    title = currentItem.url;
                } else {
                    title = "";
                }
            }
        } else {
            title = "";
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Records the pending action, then checks WRITE_EXTERNAL_STORAGE. If the permission is
     * missing, it shows a rationale dialog or asks directly, using the type as request code, and
     * onRequestPermissionsResult continues the work. If it is granted, setRingtone runs at once
     * and the pending pair is cleared.
     */
    private void setItemWithPermission(int type, int item) {
        pendingRequestType = type;
        pendingItemIndex = item;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted yet
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both dialog buttons share this listener, so the pressed button
                                // is told apart by which; anything other than the positive button
                                // drops the pending pair.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel - clear pending item
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    // The request code is pendingRequestType, which still holds
                                    // type, so the result callback maps it back to the same
                                    // ringtone kind.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK button - request permission and wait for activity to return
                                        ActivityCompat.requestPermissions(Radio25433.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    default:
                                        // Cancel - clear pending item
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancel - clear pending item
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // The mapping 1 ringtone, 2 notification, 3 alarm matches onRequestPermissionsResult
            // and the context-menu group ids; any other type does nothing but still clears the
            // pending pair.
            switch (type) {
                case 1: {
                    setRingtone(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(item, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            // Cleared after a direct run so that onActivityResult cannot replay the same action.
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Connection for the cache service. On connect it takes the service object from the binder's
     * serviceRef and switches it to this screen's cache file; on disconnect it clears cacheHelper
     * and the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName cn, IBinder service) {

            // The binder must be a ServiceBinder, or the cast throws ClassCastException.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("Radio25433_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Connection for playback. On connect it stores the service, refreshes the controls and
     * restarts the blink when this playlist is paused, then reconciles playlists before honouring
     * pendingPlay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName cn, IBinder service) {

            // The playback service is reached through the binder's serviceRef; the null checks
            // below cover a reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A paused track resumes blinking after rebinding, because onStop stopped the blink
            // and forced the view visible.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }

            // attach the current playlist to the service
            if (playlist != null && audioService != null) {
                // If the service holds no playlist or an empty one, this activity's playlist is
                // handed over. If it holds the same playlist, the activity adopts the service's
                // instance so both share one cursor and state. Any other playlist is left playing
                // untouched.
                Playlist service_playlist = audioService.getPlaylist();
                if (service_playlist == null || service_playlist.size() == 0) {
                    // no playlist in the service, so attach this one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(service_playlist)) {
                    // the current activity playlist is the same as the service playlist
                    playlist = service_playlist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // Points the adapter at the service's instance so row highlighting follows
                    // that shared object.
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(service_playlist);
                    }
                }
                // pendingPlay is handled only when both the playlist and the service exist;
                // otherwise it stays set for refreshList to pick up.
                if (pendingPlay) {
                    playTrack(0);
                    pendingPlay = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            serviceBound = false;
        }
    };

    /**
     * Each run flips currentTimeView between visible and invisible, so the elapsed time blinks
     * while paused. The Paused state starts it; every other state stops it and forces the view
     * visible.
     */
    private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Callback entry for metadata lookups. It clears the task and the pending item at once, then
     * posts the UI work through handler: it removes progress dialog 3, fills the info fields from
     * the item and optional stream stats, and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamStats stats) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // Removing rather than dismissing dialog 3 means the next showDialog(3) goes
                    // through onCreateDialog and onPrepareDialog again, which starts a fresh
                    // lookup.
                    removeDialog(3);

                    // The platform line separator joins the stats lines and separates the stream's
                    // song title from the item title.
                    String lineSeparator = System.getProperty("line.separator");
                    // A null value or the StreamStats.empty() instance (compared by reference)
                    // leaves only the item title, and the blank stats text hides that section of
                    // the dialog.
                    if (stats == null || stats == StreamStats.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Example: item title "Jazz FM" and song title "Take Five" give "Jazz FM",
                        // two line separators, then "Take Five".
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero online field picks the online label; then one line each for
                        // current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = ((stats.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                lineSeparator + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) +
                                lineSeparator + getString(R.string.metadata_peak_listeners, stats.peakListeners) +
                                lineSeparator + getString(R.string.metadata_max_listeners, stats.maxListeners) +
                                lineSeparator + getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    // Artist, album and year are always blanked on this path, so those dialog
                    // sections are hidden for items shown through here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new result starts the dialog scrolled to the top instead of at a position
                    // saved for an older result.
                    trackInfoScrollY = 0;

                    // Set before showDialog so onPrepareDialog, which fills the view only while
                    // this flag is true, renders the fields.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * Applies the mode to this activity's playlist and to the service's playlist, which may be a
     * different object, then saves it under PLAYLIST_MODE, where getShuffleMode reads it first. A
     * non-empty answer is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String answer) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist service_playlist;
        if (audioService != null) {
            service_playlist = audioService.getPlaylist();
        } else {
            service_playlist = null;
        }
        if (service_playlist != null) {
            service_playlist.shuffleMode = mode;
        }
        // Write the new mode to playlist settings
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev137436.app217465.AudioActivity", MODE_PRIVATE);
        // The preferences are written with commit, which writes synchronously, so a getShuffleMode
        // call right after this sees the new value.
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (answer != null && answer.length() > 0) {
            showToast(answer);
        }
    }

    /**
     * Sets the repeat mode through the service's setter and on the activity playlist, then saves
     * its name under REPEAT_MODE in the same preference file; a non-empty answer is shown as a
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String answer) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Write the new mode to playlist settings
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev137436.app217465.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (answer != null && answer.length() > 0) {
            showToast(answer);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev137436.app217465.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app217465.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist-manager results. LOADED installs a cached list, saves it and syncs the
     * service and controls; NOT_LOADED falls back to expansion; EXPANDED installs the expanded
     * list and stops the spinner; ERROR with ERROR_EXPANDING only stops the spinner; SAVED is
     * received but ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app217465.Radio25433.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True only when a service exists and it either holds no playlist or holds one
                // that isSameAs the current activity playlist, so a load never takes the service
                // away from some other playlist. It is computed before playlist is replaced, so it
                // compares against the old list.
                boolean changeService = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)));
                // Every load keeps the previous playlist's repeat mode, or OFF when there is none.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Read before playlist is replaced, so when no mode is stored, the fallback is the
                // old playlist's shuffle mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Get reference to playlist from manager
                Playlist pending_playlist = Radio25433_PlaylistManager.getCurrentPlaylist();
                // The manager hands its result over through a static getter instead of the intent;
                // if it yields null, nothing changes.
                if (pending_playlist != null) {
                    playlist = pending_playlist;
                    // Update its settings from prefs
                    playlist.repeatMode = repeatMode;
                    // playlistReplaced runs after these assignments, so by then the playlist field
                    // already refers to the new list.
                    playlist.shuffleMode = shuffleMode;
                    // Do new playlist callback
                    playlistReplaced(playlist);
                    // Show the newly loaded track list
                    refreshList();
                    // Save playlist to cache file
                    savePlaylist();
                    // playlistReplaced may already have given the list to the service; this branch
                    // also applies when that method returned early.
                    if (changeService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // The controls are refreshed and a paused track's blink resumes, because the
                    // new list may now be the one the service holds.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app217465.Radio25433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist not yet cached, so expand it
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app217465.Radio25433.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install sequence as LOADED, but without savePlaylist, since expandPlaylist
                // sent SAVE_AFTER_EXPANDING, and without a controls refresh. The spinner stops
                // even when the manager has no playlist.
                boolean changeService = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Get reference to playlist from manager
                Playlist pending_playlist = Radio25433_PlaylistManager.getCurrentPlaylist();
                if (pending_playlist != null) {
                    playlist = pending_playlist;
                    // Update its settings from prefs
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Do new playlist callback
                    playlistReplaced(playlist);
                    // Show the newly loaded track list
                    refreshList();
                    if (changeService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev137436.app217465.Radio25433.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev137436.app217465.Radio25433.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name it does not know. Only ERROR_EXPANDING acts,
                // by stopping the spinner.
                String stringStatus = intent.getStringExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls, but only while the service holds this
     * activity's playlist, so another screen's playback never changes these buttons or the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingThisPlaylist compares playlists only, so stopped and paused broadcasts for
            // this list also pass.
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev137436.app217465.broadcast.STATE_CHANGED".equals(action)) {
                    String stringState = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app217465.extra.PLAYER_TYPE", 0);
                    // A missing STATE extra makes valueOf throw NullPointerException, and an
                    // unknown name throws IllegalArgumentException.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stringState);
                    switch (state) {
                        // Preparing shows the pause button, takes the title from the service,
                        // resets the seek bar and time to 0:00, and stops the blink.
                        case Preparing: {
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Paused shows the play button and starts blinking the elapsed time.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;
                        }
                        // onStop drops the seekBar reference, so Stopped looks it up again before
                        // resetting it.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared unless it already reads the no-track text:
                            // statusText "Song" becomes "", while the no-track message stays.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Every state change redraws the rows so play-state icons follow. recycler is
                    // dereferenced without a check, so it must have been set in onCreate.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev137436.app217465.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra reads as 0, shown as 0:00 by TimeFormatter.
                        int position = intent.getIntExtra("com.mivorio.dev137436.app217465.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev137436.app217465.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev137436.app217465.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track message. While stopped, any other text is
                    // blanked unless the title already reads no-track, matching the Stopped
                    // branch.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTitleText(nowPlayingText);
                } else if (!"com.mivorio.dev137436.app217465.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev137436.app217465.broadcast.ERROR".equals(action)) {
                    // Only the ERROR action reaches here. Its message replaces the title; a null
                    // message leaves the title as it was.
                    String message = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTitleText(message);
                    }
                }
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles cache records with files on disk and with
     * current playback, then redraws the list if any record changed. The radio field must be set
     * before execute, because every access goes through it.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Outer activity whose playlist and services are read from the background thread.
         */
        Radio25433 radio;

        @Override
        protected final Object doInBackground(Object[] args) {

            // Becomes true when any cache record is changed, which makes onPostExecute redraw the
            // list.
            boolean changed = false;
            // Without a playlist or a cache service the pass does nothing and reports no change.
            if (radio.playlist != null && radio.cacheService != null) {
                boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                boolean isQueueEnabled = CacheSettings.isDownloadEnabled();

                if (radio.audioService != null) {
                    // isCurrent means the service holds this playlist; only then is the service's
                    // current item compared against each track.
                    boolean isCurrent = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When this is not the service's playlist, AudioItem.empty() is compared
                    // instead of a real current item.
                    AudioItem lastTrackInfo = (isCurrent) ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    // isCancelled is checked on every iteration, so onStop's cancel ends the loop
                    // between tracks.
                    int last = radio.playlist.size();
                    for (int i = 0; i < last && !isCancelled(); i++) {
                        AudioItem track = radio.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            // Matches each track against the service's current item, so playback
                            // state is written only to that one record.
                            boolean isCurrentTrack = track.isSameAs(lastTrackInfo);
                            CacheItem.CacheState cacheState;
                            CacheItem cacheItem;
                            boolean cachedFileExists;
                            // Tracks with no cache record skip the reconciliation but can still
                            // get a playback status below.
                            if (radio.cacheService.hasItem(url)) {
                                cacheItem = radio.cacheService.getCacheItem(url);
                                // A record marked downloaded is reset to not downloaded when
                                // caching is off or its file no longer exists, for example when
                                // the file was removed outside the app.
                                if (cacheItem.downloaded) {
                                    // A downloaded item whose file is gone is no longer downloaded
                                    if (isCacheEnabled) {
                                        // File existence is checked at the path the cache service
                                        // reports for the url; a null or empty url counts as
                                        // missing.
                                        cachedFileExists = (radio.cacheService != null) && url != null
                                                && url.length() > 0 && (new File(radio.cacheService.getFilePath(url))).exists();
                                    } else {
                                        cachedFileExists = false;
                                    }
                                    if (!cachedFileExists) {
                                        radio.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                cacheState = cacheItem.state;
                                // Queued records restart downloading when the download setting is
                                // on, but only for downloadable tracks that are not live, with the
                                // same arguments as background download (group 12).
                                if (isQueueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLive()) {
                                        radio.cacheService.startDownload(track.url, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING status left on a track that is no
                                    // longer current becomes STOPPED.
                                    if (!isCurrent || !isCurrentTrack) {
                                        radio.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track then gets STREAMING, PLAYING or PAUSED
                            // from the service. A stopped service leaves the status written above.
                            if (isCurrent) {
                                if (isCurrentTrack) {
                                    if (radio.audioService.isPlaying()) {
                                        if (radio.audioService.isStreaming()) {
                                            radio.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        } else {
                                            radio.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    } else if (radio.audioService.isPaused()) {
                                        radio.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the missing-file check runs.
                    int last = radio.playlist.size();
                    for (int i = 0; i < last && !isCancelled(); i++) {
                        AudioItem track = radio.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            CacheItem cacheItem;
                            boolean cachedFileExists;
                            if (radio.cacheService.hasItem(url)) {
                                cacheItem = radio.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (isCacheEnabled) {
                                        cachedFileExists = (radio.cacheService != null) && url != null
                                                && url.length() > 0 && (new File(radio.cacheService.getFilePath(url))).exists();
                                    } else {
                                        cachedFileExists = false;
                                    }
                                    if (!cachedFileExists) {
                                        radio.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // AsyncTask here is raw, so the flag travels boxed as an Object and is unboxed in
            // onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {

            boolean changed = ((Boolean) result).booleanValue();
            // A cancelled task, or a pass with no changes, leaves the list alone.
            if (!isCancelled() && changed && radio.recycler != null) {
                RecyclerView.Adapter adapter = radio.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The view is looked up lazily because onStop drops view references; if the layout has no time
     * view, the call does nothing.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible: pause while playing, play otherwise. A
     * playing flag is overridden to false when the service plays some other playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing;
        if (isPlaying) {
            if (!isPlayingThisPlaylist()) {
                isPlaying = false;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState can keep the last
     * title.
     */
    private void setTitleText(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Starts expansion. It publishes an empty playlist with this screen's id and modes as the
     * manager's current playlist, then sends EXPAND with the four resource arrays and the shared
     * file name, and starts the spinner. The receiver's PLAYLIST_EXPANDED branch picks up the
     * result.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev137436.app217465.Radio25433.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio25433_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id string as the playlist built in onCreate.
        builder.id = "Radio25433/radio_playlist_217465_137436_25433";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = this.getClass().getName();
        // Must come before startService, because the manager reads the current playlist through
        // this static slot.
        Radio25433_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILES_RES_ID", R.array.Radio25433_track_files);
        expandIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio25433_track_titles);
        expandIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio25433_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio25433_track_types);
        expandIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", SAVE_PLAYLIST_FILENAME);
        // SAVE_AFTER_EXPANDING is set here, which is why the EXPANDED branch of the receiver does
        // not call savePlaylist.
        expandIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, scrolls to the saved list
     * index, and honours pendingPlay: track 0 starts when the service is stopped, or paused on
     * another playlist.
     */
    private void refreshList() {

        if (recycler != null) {
            // Rows use the radio row layout, with this activity serving as click and context-menu
            // listener.
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio25433));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // The saved index defaults to 0, the top of the list, when nothing has been saved.
            SharedPreferences app_prefs = getPreferences(MODE_PRIVATE);
            if (app_prefs != null) {
                int itemIndex = app_prefs.getInt(Radio25433.LIST_INDEX_PREF_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(itemIndex);
                }
            }
            if (pendingPlay && playlist != null && audioService != null) {
                boolean isCurrentService = playlist.isSameAs(audioService.getPlaylist());
                // A service already playing, or paused on this same list, is left alone.
                // pendingPlay is cleared either way once both the playlist and the service exist.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentService)) {
                    playTrack(0);
                }
                pendingPlay = false;
            }
        }
    }

    // Convenience method
    private boolean isPlayingThisPlaylist() {

        // Compares playlists only, not playback state, so a stopped service holding this list
        // still counts.
        boolean isThisPlaylist = false;
        if (audioService != null && (playlist != null)) {
            isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
        }
        return isThisPlaylist;
    }

    /**
     * Stored preference first; with nothing stored, the playlist's mode, then the service's, then
     * SEQUENTIAL. Example: a stored "SHUFFLE" wins even when the playlist says SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev137436.app217465.AudioActivity", MODE_PRIVATE);
        String savedMode = (settings != null) ? settings.getString("PLAYLIST_MODE", null) : null;
        // A stored string that is not a ShuffleMode constant name makes valueOf throw
        // IllegalArgumentException.
        Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Publishes the playlist through the manager's static slot, then starts SAVE to the shared
     * file name; the order matters because the manager reads that slot.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev137436.app217465.Radio25433.PlaylistManager.action.SAVE", null, this, Radio25433_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", SAVE_PLAYLIST_FILENAME);
        Radio25433_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Saves the first fully visible row, the playlist state and the current index. Nothing is
     * saved until layoutManager exists.
     */
    private void savePreferences() {
        int itemIndex = 0;
        if (layoutManager != null) {
            itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible the position is -1, which AdapterView.INVALID_POSITION
            // equals, and it is saved as 0.
            if (itemIndex == AdapterView.INVALID_POSITION) {
                itemIndex = 0;
            }
            SharedPreferences app_prefs = getPreferences(MODE_PRIVATE);
            if (app_prefs != null) {
                SharedPreferences.Editor prefsEditor = app_prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(LIST_INDEX_PREF_KEY, itemIndex);
                    // State and current index are saved only when a playlist exists; the scroll
                    // index is saved regardless.
                    if (playlist != null) {
                        prefsEditor.putString(PLAYER_STATE_PREF_KEY, playlist.state.name());
                        prefsEditor.putInt(CURRENT_TRACK_PREF_KEY, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the service's current track selected.
     */
    private void playlistReplaced(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist service_playlist = audioService.getPlaylist();
            // A service with no playlist simply receives the new one below.
            if (service_playlist != null) {
                Playlist.prepare();
                // Both callers assign the field before calling, so this compares the service's
                // list with the new one. A service list that neither matches nor isSameAs the new
                // one makes the method return, leaving the service alone.
                if (!service_playlist.matches((Object) playlist)) {
                    if (!service_playlist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept unless it is -1 or points at an item
                    // other than the service's current item.
                    int itemIndex = service_playlist.getCurrentIndex();
                    // Then the new list is searched for the current item itself, and then for its
                    // url. Example: the current url found at row 4 sets the new list's cursor to
                    // 4; no match leaves the cursor unchanged.
                    if (itemIndex == -1 || !AudioItem.areSame(service_playlist.getItem(itemIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            itemIndex = newPlaylist.indexOf(currentItem);
                            if (itemIndex == -1) {
                                itemIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            itemIndex = -1;
                        }
                    }
                    // Only a valid index is applied, so -1 never reaches setCurrentIndex.
                    if (newPlaylist.isValidIndex(itemIndex)) {
                        newPlaylist.setCurrentIndex(itemIndex);
                    }
                }
                // The new list takes on the service's playback state so the rows show what the
                // service is doing.
                newPlaylist.state = audioService.getState();
            }
            // The service always receives the new list unless the early return was taken.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Negative positions are ignored, so a row that has no adapter position cannot start playback.
     */
    @Override
    public final void onItemClick(int recyclerIndex) {
        if (recyclerIndex >= 0) {
            playTrack(recyclerIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio25433_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared navigator whether the parent screen can be reached, using the "material"
     * key.
     */
    @Override
    protected boolean isParentReachable() {
        return navigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The context-menu item id carries the playlist row and the group id carries the action: 1 to
     * 3 ringtone kinds, 4 share, 6 info, 11 and 12 downloads, 13 cancel, 14 and 15 play, 16 pause,
     * 17 stop, 18 reset, 19 uncache. Unknown groups return the superclass result directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = true;
        final int itemIndex = menuItem.getItemId();
        // Item id -1 cannot be a row, so the item goes to the superclass.
        if (itemIndex == AdapterView.INVALID_POSITION) {
            result = super.onContextItemSelected(menuItem);
        } else {
            AudioItem currentItem;
            switch (menuItem.getGroupId()) {
                case 1: {
                    // Ringtone Context Menu
                    if (ringtoneAllowed) {
                        // Setting a ringtone needs two grants: the system write-settings
                        // permission first, through the settings screen and onActivityResult, and
                        // then storage through setItemWithPermission.
                        if (canWriteSettings()) {
                            setItemWithPermission(1, itemIndex);
                        } else {
                            // Request permission from user
                            requestWriteSettings(1, itemIndex);
                        }
                    }
                    break;
                }
                case 2: {
                    // Notification Context Menu
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setItemWithPermission(2, itemIndex);
                        } else {
                            // Request permission from user
                            requestWriteSettings(2, itemIndex);
                        }
                    }
                    break;
                }
                case 3: {
                    // Alarm Context Menu
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setItemWithPermission(3, itemIndex);
                        } else {
                            // Request permission from user
                            requestWriteSettings(3, itemIndex);
                        }
                    }
                    break;
                }
                case 4: {
                    // Share Context Menu
                    if (shareAllowed) {
                        // intent stays null on any failure, so no chooser opens after an error
                        // toast.
                        Intent intent = null;
                        if (playlist != null) {
                            currentItem = playlist.getItem(itemIndex);
                            if (currentItem != null) {
                                // The shared text describes the long-pressed row, not the track
                                // that is playing.
                                String nowPlaying = getNowPlayingText(currentItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            ThemeColors.getColorName(this, defaultColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {
                    // Show track info
                    if (playlist != null) {
                        currentItem = playlist.getItem(itemIndex);
                        if (currentItem != null) {
                            currentItem.type.isLive();
                            // The progress dialog's onPrepareDialog reads pendingItem and starts
                            // the lookup.
                            pendingItem = currentItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    // Download in foreground
                    if (playlist != null) {
                        currentItem = playlist.getItem(itemIndex);
                        // Downloads need a downloadable, non-live item; anything else is silently
                        // ignored.
                        if (currentItem != null && currentItem.isDownloadable()) {
                            if (!currentItem.type.isLive()) {
                                // With the cache service bound, the download starts directly;
                                // otherwise an AudioCacheService DOWNLOAD intent is started
                                // instead. Case 11 passes true as the third argument and as
                                // AUTOPLAY, while case 12 passes false in both places.
                                if (cacheService != null) {
                                    cacheService.startDownload(currentItem.url, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev137436.app217465.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", currentItem.url);
                                    intent.putExtra("com.mivorio.dev137436.app217465.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    // Download in background
                    if (playlist != null) {
                        currentItem = playlist.getItem(itemIndex);
                        if (currentItem != null && currentItem.isDownloadable()) {
                            if (!currentItem.type.isLive()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(currentItem.url, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev137436.app217465.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", currentItem.url);
                                    intent.putExtra("com.mivorio.dev137436.app217465.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancel download
                    if (playlist != null && cacheService != null) {
                        currentItem = playlist.getItem(itemIndex);
                        if (currentItem != null) {
                            cacheService.cancelDownload(currentItem.url);
                        }
                    }
                    break;
                }
                case 14: {
                    // Play track
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    // Play track
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause current track
                    boolean isActive = audioService != null;
                    boolean isThisPlaylist = false;
                    if (isActive && (playlist != null)) {
                        isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        // Pause and stop act only when this list is the service's list and the
                        // long-pressed row is its current track.
                        if (isThisPlaylist && playlist.isCurrentIndex(itemIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // The service exposes its own action strings, so the intent targets
                            // whatever class the bound service is.
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: {
                    // Stop current track
                    boolean isActive = audioService != null;
                    boolean isThisPlaylist = false;
                    if (isActive && (playlist != null)) {
                        isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isThisPlaylist && playlist.isCurrentIndex(itemIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 18: {
                    // Reset
                    boolean isActive = audioService != null;
                    boolean isThisPlaylist = false;
                    boolean playlistChanged = false;
                    if (isActive && (playlist != null)) {
                        isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isThisPlaylist && playlist.isCurrentIndex(itemIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // Resetting the current track also rewinds the service; for any other
                            // row, only the cache progress is zeroed, and only when the cache
                            // service is bound.
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(itemIndex), 0);
                            }
                            playlistChanged = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(itemIndex), 0);
                                playlistChanged = true;
                            }
                        }
                    }
                    // Request an update for the cache icon
                    if (playlistChanged) {
                        // The cache icons live in the rows, so the whole list is redrawn.
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 19: {
                    // Uncache File
                    if (playlist != null) {
                        currentItem = playlist.getItem(itemIndex);
                        if (currentItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(currentItem.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app217465.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", currentItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    // Unknown groups return here, skipping the shared result below.
                    return super.onContextItemSelected(menuItem);
                }
            }
        }
        return result;
    }

    /**
     * Keeps share as an always-visible icon or removes it. It keeps the refresh item and replays a
     * deferred spinner when needRefresh is set; otherwise it removes that item and nulls
     * refreshItem so later spinner requests are only recorded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShare) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the superclass's three-argument overload with the inflater this method already
        // used.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The request code is the ringtone type that setItemWithPermission sent. A grant runs
     * setRingtone with the stored row; a denial or an empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is cleared whatever the outcome, including codes passed to the
        // superclass.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Options menu: share, stop, go to current track, refresh, shuffle and repeat. A false result
     * lets the superclass handle the item as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = false;
        String answer;
        Intent intent;
        String nowPlaying;
        AudioItem currentItem;
        // Handle item selection
        switch (menuItem.getItemId()) {
            // Share text comes from the service when it has a track, from the playlist's current
            // item otherwise, and from the theme colour name as a last resort.
            case R.id.share: {
                nowPlaying = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    answer = audioService.getNowPlayingText();
                    // The service's no-track text is not shared; the url of a remote item is
                    // appended even when the text is empty.
                    if (answer != null && answer.length() > 0 && !answer.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, answer);
                    }
                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != AdapterView.INVALID_POSITION) {
                    // Used only when the playlist has a current index other than -1.
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ThemeColors.getColorName(this, defaultColor));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio25433.this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            }
            // Always reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so refreshList restores it once the expanded
                // list arrives.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle items return false, so the superclass also receives them after the mode
                // is set.
                result = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }
            case R.id.repeat_mode_off: {
                Playlist.RepeatMode repeatMode;
                // Repeat items do nothing without a playlist, and then fall through to the
                // superclass.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                Playlist.RepeatMode repeatMode;
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                Playlist.RepeatMode repeatMode;
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }
            default: {
                break;
            }
        }
        return result || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Control-bar clicks. Play, pause and stop go through service intents; prev and next use the
     * service when it holds this list and otherwise move the local cursor; the shuffle and repeat
     * indicators cycle modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // Play always hands the activity's playlist to the service first,
                        // replacing whatever it was playing.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // The track index is the playlist's current index, which can be -1
                        // elsewhere in this class, or 0 when there is no playlist.
                        intent.putExtra("com.mivorio.dev137436.app217465.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev137436.app217465.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    // The service moves through its own list when it holds this one; otherwise
                    // only the local cursor moves and the rows are redrawn, with no playback.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // Moves the local cursor only; nothing plays.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // The current mode is read through getShuffleMode, so a stored preference
                    // decides the toggle direction.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // A missing playlist or repeat mode counts as OFF, so the first tap gives
                    // ONE_TRACK.
                    Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // The cycle runs OFF, ONE_TRACK, ALL_TRACKS, OFF, each step with its own
                    // toast.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }

    }

    /**
     * Records the pending action and asks with a dialog. OK opens the system write-settings screen
     * for this app with REQUEST_CODE_WRITE_SETTINGS, and onActivityResult resumes with
     * setItemWithPermission if the grant was made.
     */
    private void requestWriteSettings(int type, int item) {
        pendingRequestType = type;
        pendingItemIndex = item;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel - clear pending item
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Go to settings to grant the write settings permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app217465"));
                                // Launched for a result so the return lands in onActivityResult
                                // with this request code.
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }
                            default:
                                // Cancel - clear pending item
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel - clear pending item
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers dismissal by back press or an outside tap.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * One Toast is reused, so quick repeated messages replace each other instead of queuing.
     */
    private void showToast(String text) {

        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Inflates the controls, wires the buttons and list, restores the saved state, and then gets a
     * playlist: an async load when it is expandable and not in flight, a synchronous build from
     * resources when not expandable, or waiting for a load already in flight.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean haveTrackInfo;
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio25433_activity_title);

        // The controls come from a ViewStub filled with radio_controls.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            // AdapterView.INVALID_POSITION equals View.NO_ID (-1), so the inflated controls keep
            // the id from their own layout.
            controlStub.setInflatedId(AdapterView.INVALID_POSITION);
            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // These lookups stay lazy because onStop can drop references that are found again later.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Initialize the views
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when row content changes.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // The theme default replaces the white starting value only once.
        if (this.defaultColor == Color.WHITE) {
            defaultColor = ThemeColors.getDefaultColor(this);
        }

        // Restore the saved state
        if (savedInstanceState != null) {
            // The track-info state is restored before the playlist logic below, which depends on
            // it.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A saved pending lookup, or a dialog that was showing, counts as track info to
            // restore.
            haveTrackInfo = pendingItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            // The restored title is shown at once, before the service reconnects.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTitleText(statusText);
            }

            // The menu is not built yet, so a saved spinner request waits in progressPending for
            // onCreateOptionsMenu.
            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        } else {
            haveTrackInfo = false;
        }
        // A play request from before is never carried across recreation.
        pendingPlay = false;
        // With no load or expansion in flight, the playlist source is decided now; otherwise the
        // result of the request in flight is awaited through the receiver registered in onStart.
        if (!Radio25433_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio25433_track_types, R.array.Radio25433_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Passes max age 0 while track info is being restored, and the 24-hour default
                // otherwise.
                loadPlaylist((showingTrackInfo || haveTrackInfo) ? 0L : DEFAULT_EXPANDED_PLAYLIST_MAX_AGE);
            } else {
                // Create the playlist from the base assets
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio25433/radio_playlist_217465_137436_25433";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio25433_track_files,
                        R.array.Radio25433_track_titles, R.array.Radio25433_track_descriptions,
                        R.array.Radio25433_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.className = this.getClass().getName();
                // A non-expandable list is ready at once and shown through refreshList.
                playlist = trackBuilder.build();
                // Show the base asset playlist track list
                refreshList();
            }
        } else {
            // Only a fresh start recomputes expandability; after recreation the saved flag is
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio25433_track_types, R.array.Radio25433_track_files);
                needRefresh = playlistExpandable;
            }
            // The spinner resumes if an expansion is still running.
            if (Radio25433_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Captures the current display rotation into the rotation field.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means take the text colour from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it records
     * progressPending for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Collapses the action view if the item exists and clears any deferred request in every case.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Takes a text colour, or -1 to read it from the toolbar theme, derives the accent colour, and
     * tints the play, pause and stop icons and both control-bar texts.
     */
    private void applyTheme(int barTextColor) {
        // Color the play, pause and stop buttons and the texts of the controls bar
        if (barTextColor != -1) {
            // A colour of -1 cannot be passed as an explicit colour, because it selects the theme
            // path.
            textColor = barTextColor;
        } else {
            // Reapply theme colors
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, theme));
            }
        }
        // The accent falls back to the text colour when the theme attribute does not resolve to a
        // theme.
        accentColor = textColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, theme), textColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView track = (TextView) findViewById(R.id.track_title);
        if (track != null) {
            track.setTextColor(textColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(textColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads the play-mode preference, binds the playback service once (bindPending guards against
     * binding twice before the connection arrives), registers the three receivers that are not
     * registered yet, and refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);
        if (!serviceBound && !bindPending) {
            // Set before bindService so a second onStart, or playTrack, cannot bind again before
            // the connection arrives.
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev137436.app217465.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app217465.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // A null check keeps each receiver registered at most once; onStop unregisters it and
        // nulls it.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app217465.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app217465.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app217465.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app217465.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app217465.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app217465.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev137436.app217465.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app217465.Radio25433.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app217465.Radio25433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app217465.Radio25433.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app217465.Radio25433.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev137436.app217465.Radio25433.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Before the service connects this does nothing; onServiceConnected calls it again.
        updatePlaybackUi();
    }

    /**
     * Refreshes the title, elapsed time and buttons, but only when the service holds this
     * playlist.
     */
    private void updatePlaybackUi() {
        // update UI
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is set only when the view has not been looked up; playTrack nulls the
                // view to force this update.
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // Position -1 means the service has none, and it is shown as 0:00.
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                // Starts the once-a-second progress loop only while playing.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager for the cached list in the shared file, with a maximum age in milliseconds;
     * the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        // Try to load existing expanded playlist from cache
        Intent intent = new Intent("com.mivorio.dev137436.app217465.Radio25433.PlaylistManager.action.LOAD", null, this, Radio25433_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", SAVE_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so only newer systems ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * PHONE_TYPE_NONE means no telephony; when the telephony service is missing, the device is
     * assumed to have a phone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean phone = true;
        if (telephonyManager != null) {
            phone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return phone;
    }

    /**
     * Display name used in toasts for a RingtoneManager type; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        String result = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return result;
    }

    /**
     * Checks for phone and external storage, then launches SetRingtoneService to do the actual work
     */
    private void setRingtone(int recyclerIndex, int type) {
        // Every action here needs mounted external storage; otherwise the toast names the type
        // being set.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem currentItem = null;
            if (playlist != null) {
                // An out-of-range row leaves currentItem null, which gives the could-not-get-item
                // toast.
                if (playlist.isValidIndex(recyclerIndex)) {
                    currentItem = playlist.getItem(recyclerIndex);
                }
                if (currentItem != null) {
                    // Live streams cannot be set, and ringtones are refused on devices without
                    // telephony; notification and alarm sounds are still allowed there.
                    if (currentItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        // A device without telephony can't use a ringtone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the type travel to the service as
                        // extras.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev137436.app217465.SetRingtoneService.AUDIO_ITEM", currentItem);
                        intent.putExtra("com.mivorio.dev137436.app217465.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev137436.app217465.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Updates the seek bar and time text, and reschedules itself every 1000 ms on whichever view
     * it uses, for as long as the service is playing; once playback stops, the loop ends.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            // A null service, as after onDestroy, ends the loop without rescheduling.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // The loop continues only while playing, so Paused and Stopped end it until
                    // updatePlaybackUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Plays a row: it moves the playlist cursor, hands the playlist to the service with autoplay
     * off, starts the play action at that index, and binds if needed.
     */
    private void playTrack(int recyclerIndex) {

        if (playlist != null) {
            // The cursor moves even when nothing can play, for example when there is no service.
            playlist.setCurrentIndex(recyclerIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        // The row is read from the adapter at the same position, so adapter order must match
        // playlist order.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(recyclerIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app217465.extra.TRACK_INDEX", recyclerIndex);
            startService(intent);

            // Clearing the view makes updatePlaybackUi look it up again and set the new title.
            trackTitleView = null;
            // Without a binding, the same play intent is used to bind, and onServiceConnected
            // refreshes the controls.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set just before the superclass builds the retained instance; onPause clears it again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists reload. EXPANDED status re-expands, SAVED loads the cached file
        // with the 24-hour limit, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            // Status comes from the manager, which tracks the last thing it did with this list.
            PlaylistStatus status = Radio25433_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load cached expanded playlist
                loadPlaylist(DEFAULT_EXPANDED_PLAYLIST_MAX_AGE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so refreshList can restore it.
        savePreferences();
        retainingConfig = false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch colour; then only the text colour is applied.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // A textColor of -1 makes applyTheme read the colour from the toolbar theme.
        applyTheme(textColor);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Saved only when non-null, so onCreate reads null back and treats no lookup as pending.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // last stored value is kept.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        // The title is saved so onCreate can show it before the service reconnects.
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {

        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running lookup so its callback cannot touch this instance, and drops the
        // service reference.
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    protected void onStop() {
        // Saves an expandable list unless the manager is already saving or expanding, then cancels
        // the cache sync, unbinds, unregisters receivers and drops view references, which are
        // found again lazily.
        super.onStop();

        if (playlistExpandable) {
            if (!Radio25433_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Also unbinds a bind that is pending but not yet connected, since bindService was already
        // called.
        if (serviceBound || bindPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Drop view references
        trackTitleView = null;
        // The seek bar is looked up again on the next Stopped broadcast.
        seekBar = null;

        // The spinner stops; a later load or expansion starts it again.
        stopRefreshAnimation();
        // onServiceConnected starts the blink again after onStart binds, if still paused.
        if (blinkTask != null && currentTimeView != null) {
            // Left running, the blink could leave the time hidden while stopped.
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Return from the write-settings screen: if the grant was made, the pending action
        // continues to the storage check; otherwise it is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values must still be set, because a cancel in between may have cleared
                // them.
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    setItemWithPermission(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The activity uses the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info; dialog 3 is the indeterminate progress shown during a lookup.
        // Other ids go to the superclass.
        Dialog dialog;
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag so recreation does not reopen
                                // the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case 3: {
                // Managed dialog; onPrepareDialog starts the lookup every time it is shown.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel stops the task and removes the dialog so the next request builds
                        // a fresh one; without a running task, cancelling only dismisses it.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // Dialog 2 is filled from the stored fields; dialog 3 starts the lookup for pendingItem.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The view is filled only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each section (heading, separator and text) is visible only when its text is
                // non-empty, and hidden as a whole otherwise.
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View seperatorView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (seperatorView != null) {
                        seperatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (seperatorView != null) {
                        seperatorView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.album_heading);
                seperatorView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (seperatorView != null) {
                        seperatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (seperatorView != null) {
                        seperatorView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.year_heading);
                seperatorView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (seperatorView != null) {
                        seperatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (seperatorView != null) {
                        seperatorView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                seperatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (seperatorView != null) {
                        seperatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (seperatorView != null) {
                        seperatorView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.description_heading);
                seperatorView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (seperatorView != null) {
                        seperatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until after the new text has been laid
                            // out; scrolling earlier would be limited by the old content height.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (seperatorView != null) {
                        seperatorView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == 3) {
            if (pendingItem != null) {
                // Copied into a final local so the callbacks and runnables can use it.
                final AudioItem item = pendingItem;
                // Live items get server stats; other items get their own file metadata.
                if (item.type.isLive()) {
                    // Ask the stream server for its status, unless this url already failed
                    if (isNewUrl(item.url)) {
                        // Kept set while the task runs; showTrackInfo clears it when the result
                        // arrives.
                        pendingItem = item;
                        MetadataTask.TrackCallback callback = new Radio25433LoadListener(this, item);
                        MetadataTask task = new MetadataTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        // A url already marked bad, or a null url, skips the query and shows the
                        // item with empty stats.
                        showTrackInfo(item, StreamStats.empty());
                    }
                } else {
                    // Read the track's own metadata from the asset or url
                    pendingItem = item;
                    TrackInfoCallback callback = new Radio25433TrackInfoCallback(this, item);
                    // Asset items are opened through the AssetManager; other items go to
                    // UrlMetadataTask with the item's url.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        metadataTask = task;
                        try {
                            String assetFilePath = item.url;
                            // Example: folder "radio" and url "a.mp3" give "radio/a.mp3"; a null
                            // or empty folder leaves the url as it is.
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                assetFilePath = playlist.folder + "/" + item.url;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilePath)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task is dropped and the info is
                            // shown from the item alone through Radio25433ShowInfoTask.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio25433ShowInfoTask(this, item));
                            }
                        }
                    } else {
                        UrlMetadataTask task = new UrlMetadataTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else {
                // Shown with no pending item, for example after recreation without a saved lookup,
                // the dialog posts Radio25433ToastTask.
                if (handler != null) {
                    handler.post(new Radio25433ToastTask(this));
                }
            }
        }
    }

    /**
     * The lookup has delivered, so the task is no longer running.
     */
    void stopTrackInfoLookup() {
        // The lookup callback calls this so that onDestroy and the cancel handler find no task to
        // cancel.
        metadataTask = null;
    }

    /**
     * New track details start the dialog at its top.
     */
    void updateTrackDetails() {
        // The next dialog 2 opens scrolled to its top.
        trackInfoScrollY = 0;
    }

    /**
     * The pending item has been answered.
     */
    void refreshPlayerViews() {
        // Clearing the item keeps onSaveInstanceState from saving a lookup that has already been
        // answered.
        pendingItem = null;
    }

    private boolean isNewUrl(String url) {
        // A null url counts as not new, so it never starts a server query.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int recyclerIndex) {

        // Rows outside the playlist get no entries. Each entry puts the row in the item id and the
        // action in the group id for onContextItemSelected.
        if (playlist != null && playlist.isValidIndex(recyclerIndex)) {
            AudioItem item = playlist.getItem(recyclerIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry is offered only when the row has an item.
                menu.add(6, recyclerIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony; the other entries depend only on their
            // flags.
            if (ringtoneAllowed && hasPhone()) {
                menu.add(1, recyclerIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, recyclerIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, recyclerIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, recyclerIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    /**
     * The key string is used exactly as written, on both the save and the restore side.
     */
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * 1000 ms × 60 × 60 × 24 = 86,400,000 ms, the maximum age passed to loadPlaylist by onCreate
     * and onRestart.
     */
    private static final long DEFAULT_EXPANDED_PLAYLIST_MAX_AGE = 1000 * 60 * 60 * 24L; // 24 hours

    /**
     * Distinct from the runtime-permission request codes 1 to 3, so onActivityResult can recognise
     * the return from the settings screen.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

}
