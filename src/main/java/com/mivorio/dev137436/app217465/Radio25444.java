/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService.
 * onCreate either builds the playlist straight from resource arrays or asks
 * Radio25444_PlaylistManager to load or expand it, and that service answers through
 * PlaylistManagerReceiver broadcasts. onStart binds the audio service and registers three
 * receivers, and onStop undoes each step. Buttons, menus and context menu items send action
 * intents to the service, and its STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and
 * ERROR broadcasts update the title, the time text, the play/pause buttons and the paused blink.
 * Track details come from a two-dialog chain started with showDialog, and assigning a track as a
 * ringtone, notification or alarm sound first passes through write-settings and storage permission
 * steps.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio25444 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound assignment once the user comes back.
     */
    private static final int REQUEST_CODE_GET_WRITE_SETTINGS = 50;

    /**
     * Static, so it is shared by every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityNavigator parentChecker = new MivorioActivity.ActivityNavigator();

    /**
     * -1 means no theme index has been chosen yet; onCreate replaces it with ThemeColors' default,
     * and the share actions use it to name the colour when there is no track text to share.
     */
    int themeIndex = -1;

    /**
     * Stored in the activity's own preferences rather than the instance bundle: savePreferences
     * writes the first fully visible row under this key, and updateList scrolls back to it,
     * defaulting to row 0.
     */
    private static final String KEY_PLAYLIST_INDEX = "listIndex";
    /**
     * These keys are written in onSaveInstanceState and read back in onCreate, so the track info
     * dialog, the pending lookup, the status text and the refresh flags survive recreation.
     */
    private static final String KEY_SHOW_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_SHOW_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PL_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String TAG = "Radio";
    /**
     * Lowercasing "Radio" gives "radio_event"; getEventName returns this value, and its callers
     * discard the result.
     */
    private static final String ACTION_EVENT_NAME = "Radio".toLowerCase() + "_event";

    /**
     * Separate preferences file holding the shuffle and repeat modes; it is shared by name, unlike
     * getPreferences, which is private to this activity.
     */
    private static final String PREF_NAME  = "com.mivorio.dev137436.app217465.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Passed to the cache service through switchCache as soon as that service connects.
     */
    private static final String CACHE_FILE_NAME = "Radio25444_cache.dat";
    /**
     * The same file name is passed with every LOAD, EXPAND and SAVE request to the playlist
     * manager, so all three work on one saved playlist.
     */
    private static final String PLAYLIST_FILE_NAME = "Radio25444_playlist.json";

    /**
     * These request codes also serve as the pending permission type: 1, 2 and 3 map to sound types
     * 1, 2 and 4 in handleStoragePermission and onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    private static boolean sFirstRun = true;

    /**
     * Remember which sound assignment and which row are waiting while the asynchronous permission
     * dialogs run; -1 means nothing is waiting, and every outcome resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * True while the track info dialog is open; OK or cancel clears it, and it is saved so that
     * onCreate and onPrepareDialog can rebuild the dialog after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Dialog ids for the managed showDialog/onCreateDialog/onPrepareDialog calls: 2 shows the
     * filled-in details, and 3 is the progress dialog whose preparation starts the lookup.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * The list that is shown; it can be replaced by the service's instance when both describe the
     * same list, or by a playlist that the playlist manager loaded or expanded.
     */
    private Playlist playlist;
    private CacheHelper cacheObserver;

    /**
     * Item whose details are being fetched; non-null means a lookup is running or about to start,
     * and it is saved so that the progress dialog can restart the lookup after recreation.
     */
    AudioItem pendingTrackInfoItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Toast toast = null;

    /**
     * serviceBindRequested is set before bindService returns, so onStart never binds twice while a
     * connection is still pending; onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; serviceRef.get() can yield null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes the title, the time and the buttons, but only when the service is already
            // playing this activity's playlist.
            syncPlaybackUi();
            // A service that is paused on this list resumes the blinking time display that the
            // Paused broadcast would otherwise have started.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            // When the service already holds a non-empty playlist that isSameAs this one, the
            // activity adopts the service's instance so that both share the current index and
            // state; when the service holds nothing, it receives this list; a different non-empty
            // list in the service is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A pending refresh starts the first track once a service is available, and the
                // flag is cleared so that this happens only once.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Selects this activity's cache file in the shared cache service as soon as the
            // connection is made.
            audioCacheService.switchCache(CACHE_FILE_NAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The observer is dropped together with the connection so that nothing keeps reporting
            // for a service that is gone.
            cacheObserver = null;
        }
    };

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Each flag gates both its context menu entry and the matching handler in
     * onContextItemSelected; all four start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;

    /**
     * When true, the toolbar share item is always shown with a share icon; otherwise
     * onCreateOptionsMenu removes it.
     */
    private boolean shareMenuEnabled = false;

    private int toolbarColor;
    /**
     * Initial colours; applyThemeColors overwrites them with the toolbar theme's colours when the
     * theme attribute resolves, and otherwise keeps these values.
     */
    private int toolbarColorValue = -0x20000001;
    private int toolbarAccentColor = -0x20000001;

    /**
     * Context menu group ids: the menu item id carries the row position, so onContextItemSelected
     * switches on the group id to choose the action.
     */
    private static final int audioContextShowTrackInfo = 6;

    private static final int audioContextRingtone = 1;
    private static final int audioContextNotification = 2;
    private static final int audioContextAlarm = 3;
    private static final int audioContextShare = 4;
    private static final int audioContextPlayNow = 14;
    private static final int audioContextQueueAsNext = 15;
    private static final int audioContextPause = 16;
    private static final int audioContextStop = 17;
    private static final int audioContextReset = 18;
    private static final int audioContextDownload = 11;
    private static final int audioContextBackgroundDownload = 12;
    private static final int audioContextCancelDownload = 13;
    private static final int audioContextDeleteFile = 19;

    /**
     * Created during construction on the main thread, so posts land on the UI thread; background
     * lookup callbacks use it to reach showTrackInfo's dialog code.
     */
    private final Handler handler = new Handler();

    /**
     * A background cache check whose handle onStop uses to cancel it.
     */
    private CacheStateTask cacheStateTask;

    /**
     * Display rotation recorded in onCreate; it stays -1 when no display is returned.
     */
    private int rotation = -1;

    // toggles the time display while playback is paused
    private RepeatingTask blinkHelper = new RepeatingTask(new Runnable() {
        // Each tick flips the time's visibility. blinkVisible starts false, so the first tick
        // hides the time, the second shows it again, and so on at RepeatingTask's period until
        // stop() is called.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible;

    /**
     * Looked up lazily by setTitleText and setTimeText; onStop and playTrack null the title view
     * so that syncPlaybackUi writes the now-playing title again.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * refreshPending starts track 0 once the service is ready; startProgressPending remembers a
     * spinner request made before the menu existed; needRefresh decides whether the refresh menu
     * item exists at all.
     */
    private boolean refreshPending;
    private boolean startProgressPending;
    private boolean needRefresh;

    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager, rather than built in place; it also decides whether onStop and onRestart save or
     * reload.
     */
    private boolean playlistExpandable;

    /**
     * Last text given to setTitleText; it is saved and restored so that the title survives
     * recreation, and the receivers compare it with the no_track string.
     */
    private String statusText;

    /**
     * Fill the track info dialog: a null or empty value hides that section's heading, divider and
     * text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * Returns the constant event name; every caller in this class drops the result.
     */
    private String getEventName() {
        return ACTION_EVENT_NAME;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports none. This
     * gates the ringtone entry and the ringtone assignment.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Below Android M no separate write-settings grant exists, so the answer is always true there.
     */
    private boolean canWriteSettings() {
        return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id; dismissing with
     * back or a tap outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending sound type and row, then asks the user. OK opens the system
     * write-settings page and the flow resumes in onActivityResult; Cancel or dismissing clears
     * the pending values.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // ACTION_MANAGE_WRITE_SETTINGS needs a package: URI to open the
                                // page for this app rather than the general list.
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app217465"));
                                startActivityForResult(intent, REQUEST_CODE_GET_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * With storage permission already granted, the assignment runs at once and the pending values
     * are cleared. Otherwise the storage permission is requested with the pending type as the
     * request code, after an explanation dialog when the system reports that one should be shown.
     */
    private void handleStoragePermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pending type as the request code so that
                                        // onRequestPermissionsResult can map it back to a sound
                                        // type.
                                        ActivityCompat.requestPermissions(
                                                Radio25444.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType
                                        );
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the permission type to the sound type that setAsSound and SetRingtoneService
            // use: 1 to 1, 2 to 2 and 3 to 4; any other type does nothing.
            switch (type) {
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsSound(track, 1);
                    break;
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsSound(track, 2);
                    break;
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setAsSound(track, 4);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * The result carries no row, so the row comes from pendingPermissionTrack. An empty
     * grantResults array, as happens when the request is interrupted, counts as a denial, and the
     * pending values are cleared after every code, including ones handed to super.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, 1);
                }
                break;
            }
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, 2);
                }
                break;
            }
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the user returns from the write-settings page the grant is checked again; if it
        // was granted and both pending values are set, the flow continues with the storage
        // permission step, and otherwise the pending request is dropped.
        if (requestCode == REQUEST_CODE_GET_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    handleStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared navigator whether the parent screen can be reached, passing the fixed key
     * "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio25444_activity_title);

        // Inflates the radio control layout into the music_controls slot. An inflated id of -1
        // lets the inflated root keep the id from its own layout, and the stub is hidden if
        // nothing was inflated.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields are still null on a fresh create, so each button is looked up before
        // this activity is attached as its click listener; a missing button is skipped.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = ThemeColors.getDefaultColor(this);
        }

        boolean showTrackInfoNow;
        // Restores the saved UI state. showTrackInfoNow is true when a lookup was pending or the
        // details dialog was open, and it later shortens the playlist cache age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOW_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            showTrackInfoNow = pendingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // A restored title is written into the view at once, rather than waiting for the
            // service to send text.
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean(KEY_SHOW_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PL_IS_EXPANDABLE);
        } else {
            showTrackInfoNow = false;
        }
        // A recreated activity never carries over a pending auto-start.
        refreshPending = false;
        // When the playlist manager is idle: an expandable playlist is requested from the saved
        // file; otherwise the playlist is built directly from the resource arrays and shown at
        // once.
        if (!Radio25444_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio25444_track_types,
                    R.array.Radio25444_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Max age of one day, 24 × 3,600,000 = 86,400,000 ms, on a normal start; 0 is
                // passed instead when the track info dialog is being restored.
                long cacheSpan  = !showingTrackInfo && !showTrackInfoNow ? 24 * 3600000 : 0;
                loadPlaylist(cacheSpan);
            } else {
                // Builds the playlist in place from the files, titles, descriptions and types
                // arrays, with the stored shuffle mode and repeat off.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio25444/radio_playlist_217465_137436_25444";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Radio25444_track_files, R.array.Radio25444_track_titles,
                        R.array.Radio25444_track_descriptions, R.array.Radio25444_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                updateList();
            }
        } else {
            // The manager is busy: a fresh start derives both flags from the resources, while a
            // recreation keeps the saved ones; an expansion in progress restores the spinner, or
            // defers it until the menu exists.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio25444_track_types,
                        R.array.Radio25444_track_files);
            }
            if (Radio25444_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Lets the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * The share item is kept, and forced onto the toolbar, only when shareMenuEnabled. The refresh
     * item exists only when needRefresh, and it is remembered in refreshMenuItem so that
     * startRefreshSpin can animate it; a spin requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshSpin();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items that set handled to false also reach super.onOptionsItemSelected, so the base class
     * can react to the shuffle items and to the repeat items when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String message;
        boolean handled = true;
        switch (item.getItemId()) {

            // Saves the scroll position before asking the playlist manager to re-expand the
            // playlist; the spinner runs until the EXPANDED or ERROR broadcast.
            case R.id.refresh: {
                savePreferences();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Builds the share text. It prefers the service's now-playing text, unless it is empty
            // or equals no_track, formatted with listening_to, followed by a space and the URL
            // when the current item is remote. Without a service track it uses the playlist's
            // current item, and with no text at all it names the theme colour.
            case R.id.share: {
                message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, track);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) message += " ";
                        message += currentItem.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        message = buildNowPlayingText(currentItem);
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ThemeColors.getColorName(this, themeIndex));
                }

                Intent msg = new Intent(Intent.ACTION_SEND);
                msg.setType("text/plain");
                msg.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(msg);
                break;
            }

            // Shuffle changes are silent here (null message) and still pass to super because
            // handled is false.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            // Repeat changes need a playlist; without one the item goes to super.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                } else {
                    handled = false;
                }
                break;
            }

            // Stopping goes through an intent to the service's own stop action, so the service
            // handles it in its normal command path.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Always reports that there is no current track, whatever the playback state.
            case R.id.goto_current_track: {
                message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                break;
            }

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private MenuItem refreshMenuItem;

    /**
     * The pending item is saved only when non-null. The dialog's scroll offset is read from the
     * live view only while the details dialog is showing; otherwise the last known
     * trackInfoScrollY is not written at all and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        savedInstanceState.putString(KEY_LAST_BAD_HTML, lastBadHtml);

        savedInstanceState.putBoolean(KEY_SHOW_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(KEY_SHOW_PROGRESS, startProgressPending);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefresh);
        savedInstanceState.putBoolean(KEY_PL_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * May be called from a background lookup callback: the task and pending item are cleared at
     * once, and all view work is posted to the handler's thread. The progress dialog is removed,
     * the fields are filled, and the details dialog is shown, which onPrepareDialog then
     * populates.
     */
    void showTrackInfo(final AudioItem item,
                               final StreamStats stats) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            // Null stats, or stats equal by reference to StreamStats.empty(),
                            // leave only the item title and an empty status section.
                            if (stats != null && stats != StreamStats.empty()) {
                                String sep = System.getProperty("line.separator");
                                if (stats.getSongTitle().length() > 0) {
                                    // Example: item title "Morning" and song title "Tune" give
                                    // "Morning", two line separators, then "Tune", so the song
                                    // appears two lines below the station name.
                                    trackInfoTitle = item.title + sep + sep + stats.getSongTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }

                                // One status line each: online or offline, current and unique
                                // listeners, peak listeners, maximum listeners and bitrate, joined
                                // with the platform line separator.
                                String status = ((stats.online != 0) ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline))
                                        + sep
                                        + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + sep
                                        + getString(R.string.metadata_peak_listeners, stats.peakListeners) + sep
                                        + getString(R.string.metadata_max_listeners, stats.maxListeners)
                                        + sep
                                        + getString(R.string.metadata_bitrate, stats.bitrate)
                                ;

                                trackInfoShoutcast = status;
                            } else {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }
                            // Stream results have no artist, album or year, so these three
                            // sections are always hidden for them.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;

                            // New details open at the top rather than at a scroll offset left over
                            // from an earlier item.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            isNewHtml(item.url);
                        }
                    }
            );
        }
    }

    /**
     * The lookup has delivered, so the task is no longer running.
     */
    static void clearTrackInfoTask(Radio25444 radio) {
        radio.trackInfoTask = null;
    }

    /**
     * New track details start the dialog at its top.
     */
    static void resetTrackInfoScroll(Radio25444 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * The pending item has been answered.
     */
    static void clearPendingTrackInfoItem(Radio25444 radio) {
        radio.pendingTrackInfoItem = null;
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current playlist. It
     * then scrolls back to the saved first row, defaulting to 0, and runs a pending refresh: track
     * 0 starts when the service is stopped, or paused on a different playlist.
     */
    private void updateList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_radio25444));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            int index;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                index = prefs.getInt(KEY_PLAYLIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean playlistChange =
                        !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && playlistChange)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * True only when a service is bound, a playlist exists and the service's playlist isSameAs
     * this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Pause is shown only when playback is running on this activity's own playlist. For example,
     * isPlaying true while the service plays another list still shows play, so the user can switch
     * to this list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingCorrectList = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCorrectList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCorrectList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Restored from and saved to the instance state; isNewHtml treats a URL equal to it as not
     * new.
     */
    volatile String lastBadHtml;

    /**
     * A null URL is never new. For live items that are not new, onPrepareDialog skips the stream
     * lookup and shows empty stats.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The progress loop reschedules itself once a second while playing.
     */
    private static final int PERIODIC_PROGRESS_MILLIS = 1000;
    /**
     * One day in milliseconds, 86,400,000, used as the cache age when onRestart reloads a saved
     * playlist.
     */
    private static final long UPDATE_INTERVAL_MILLIS = 86400000;
    /**
     * Reads the service position and writes it to the seek bar (when present) and to the time
     * text; a position of -1 shows "0:00". It posts itself again after PERIODIC_PROGRESS_MILLIS
     * only while the service is playing, so the loop ends on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PERIODIC_PROGRESS_MILLIS);
                    }

                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, PERIODIC_PROGRESS_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Does nothing unless the service is playing this playlist. The title is written only when
     * trackTitleView is null; setTitleText then caches the view, so the title is rewritten only
     * after onStop or playTrack clears it. The progress loop is started only while playing.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                // jump start the time display
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, PERIODIC_PROGRESS_MILLIS);
                }
            } else {
                setTimeText("0:00");
            }

            // button visibility
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private SeekBar seekBar;

    /**
     * -1 means the colour comes from the toolbar theme's text colour; any other value is used
     * directly as the colour. The accent colour is derived from the same theme with the chosen
     * colour as fallback. Play, pause and stop are tinted with SRC_IN, and the title and time text
     * take the colour.
     */
    private void applyThemeColors(int newColorIndex) {
        if (newColorIndex == -1) {
            int themeAttrIdRole = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeAttrIdRole != 0) {
                toolbarColorValue = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeAttrIdRole));
            }
        } else {
            toolbarColorValue = newColorIndex;
        }

        // toolbar roles
        toolbarAccentColor = toolbarColorValue;
        int themeAttrIdRole = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeAttrIdRole != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeAttrIdRole), toolbarColorValue);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(toolbarColorValue);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(toolbarColorValue);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Binds the audio service with the START action and a player type extra; the bind flags stop a
     * second bind while one is pending. Each receiver is registered only when its field is null,
     * and onStop unregisters and nulls all three, so start and stop stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent playIntent = new Intent("com.mivorio.dev137436.app217465.audio.action.START",
                    null, this,
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev137436.app217465.extra.PLAYER_TYPE", 3);
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app217465.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app217465.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app217465.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app217465.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app217465.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app217465.Radio25444.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app217465.Radio25444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app217465.Radio25444.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app217465.Radio25444.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev137436.app217465.Radio25444.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        syncPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache check, unbinds, unregisters all receivers and forgets the cached views. The blink is
     * stopped with the time left visible, and the refresh spinner is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio25444_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        stopRefreshSpin();
    }

    /**
     * Returns listening_to applied to the title plus the non-empty artist, album and year in
     * brackets, and a space plus the URL for remote items. Example: title "Song", artist "Band",
     * no album, year "1999" gives "Song (Band, 1999)". With no title, the URL alone is used, or an
     * empty string for a null item.
     */
    private String buildNowPlayingText(AudioItem playingItem) {
        String text = playingItem != null ? playingItem.title : "";
        if (playingItem != null && text != null && text.length() > 0) {
            boolean hasArtist = playingItem.artist != null && playingItem.artist.length() > 0;
            boolean hasAlbum = playingItem.album != null && playingItem.album.length() > 0;
            boolean hasYear = playingItem.year != null && playingItem.year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                text += " (";
                if (hasArtist) {
                    text += playingItem.artist;
                    if (hasAlbum) text += ", " + playingItem.album;
                    if (hasYear) text += ", " + playingItem.year;
                } else if (hasAlbum) {
                    text += playingItem.album;
                    if (hasYear) text += ", " + playingItem.year;
                } else if (hasYear) {
                    text += playingItem.year;
                }
                text += ")";
            }
            if (playingItem.isRemote()) {
                if (text.length() > 0) text += " ";
                text += playingItem.url;
            }
        } else {
            text = playingItem != null && playingItem.url != null && playingItem.url.length() > 0 ?
                    playingItem.url
                    : "";
        }

        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * A swatch of -1 leaves the control bar background unchanged; the colour index goes to
     * applyThemeColors, where -1 again means the theme's own colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchIndexValue, int colorIndexValue) {
        if (swatchIndexValue != -1) {
            toolbarColor = swatchIndexValue;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(colorIndexValue);
    }

    /**
     * Cancels a running lookup so that its callback does not post dialogs for a destroyed
     * activity, and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * The details dialog inflates its view once per creation and keeps it in trackInfoView for
     * onPrepareDialog and for saving the scroll offset. Cancelling the progress dialog cancels the
     * lookup and removes the dialog, so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GET_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For the details dialog each section is filled or hidden depending
     * on its field; for the progress dialog, preparation is where the lookup for
     * pendingTrackInfoItem actually starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text instead of a blank
                    // line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Live items with a new URL get a stream metadata lookup; otherwise they show empty
            // stats at once. Other items are read either from an app asset or from their URL, and
            // each path stores its task in trackInfoTask so that cancelling the dialog can stop
            // it.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isNewHtml(item.url)) {
                        pendingTrackInfoItem = item;
                        MetadataTask.TrackCallback streamCallback = new Radio25444LoadListener(this, item);
                        MetadataTask task = new MetadataTask(streamCallback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, StreamStats.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoCallback fileCallback = new Radio25444TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(fileCallback);
                        trackInfoTask = task;
                        try {
                            String fileName = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Joins the playlist folder and the file name when the folder is
                            // non-empty. Example: folder "audio" and url "a.mp3" give the asset
                            // path "audio/a.mp3"; a null or empty folder uses "a.mp3" as it is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio25444ShowInfoTask(this, item));
                            }
                        }
                    } else {
                        UrlMetadataTask task = new UrlMetadataTask(fileCallback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else if (handler != null) {
                // With no pending item, because the fetch finished or was cancelled, the progress
                // dialog is removed once preparation is over and an error toast is shown.
                handler.post(new Radio25444ErrorToast(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean prepared = super.onPrepareOptionsMenu(menu);
        return prepared;
    }

    /**
     * Handle used to cancel the running lookup from the progress dialog or from onDestroy; null
     * when no lookup runs.
     */
    Cancellable trackInfoTask;

    /**
     * For expandable playlists only: the ad is refreshed, then an EXPANDED manager status re-runs
     * the expansion, while a SAVED status reloads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio25444_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long cacheSpan = UPDATE_INTERVAL_MILLIS;
                loadPlaylist(cacheSpan);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change retention is under way; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and playlist state each time the screen leaves the foreground.
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILE_NAME if it is no older than
     * cacheTimeout milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long cacheTimeout) {
        Intent intent = new Intent("com.mivorio.dev137436.app217465.Radio25444.PlaylistManager.action.LOAD", null,
                this, Radio25444_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheTimeout);
        startService(intent);
    }

    /**
     * Puts a freshly configured playlist (id, automatic load mode, stored shuffle mode, repeat
     * off, class name) into the manager's static slot, then sends EXPAND with the resource array
     * ids and a request to save afterwards. The spinner stays until EXPANDED or ERROR_EXPANDING.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app217465.Radio25444.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio25444_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio25444/radio_playlist_217465_137436_25444";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        // Must happen before startService runs the intent, since the manager reads its current
        // playlist from this static slot.
        Radio25444_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILES_RES_ID", R.array.Radio25444_track_files);
        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio25444_track_titles);
        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio25444_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio25444_track_types);
        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpin();
    }

    /**
     * The playlist is handed over through the manager's static slot, not inside the intent, and
     * the SAVE request writes it to PLAYLIST_FILE_NAME.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev137436.app217465.Radio25444.PlaylistManager.action.SAVE", null,
                this, Radio25444_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Radio25444_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row (NO_POSITION becomes 0), and the playlist's state name
     * and current index when a playlist exists; commit writes synchronously before returning.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(KEY_PLAYLIST_INDEX, index);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.state.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio25444_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return TAG;
    }

    /**
     * Negative positions, which RecyclerView uses for rows no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The row position is used as every entry's item id. An invalid position adds nothing; the
     * details entry appears only when the row has an item, and the sound and share entries depend
     * on their allow flags, with ringtone also needing a phone.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(audioContextShowTrackInfo, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhone()) {
                menu.add(audioContextRingtone, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(audioContextNotification, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(audioContextAlarm, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(audioContextShare, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Only sound types 1, 2 and 4 have names; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Checks run in this order: external storage mounted, a playlist, a valid item, not a live
     * stream, and a phone unless the type isn't ringtone; each failed check shows its own toast.
     * On success SetRingtoneService receives the item, the playlist folder and the sound type, and
     * it reports back by broadcast.
     */
    private void setAsSound(int position, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (!item.type.isLive()) {
                        if (hasPhone() || soundType != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev137436.app217465.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev137436.app217465.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev137436.app217465.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The item id holds the row position, and -1 marks entries not created by onCreateContextMenu,
     * which go to super. Group ids with no case here also fall through to super; every handled
     * case returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int position = item.getItemId();
        if (position == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case audioContextShowTrackInfo:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            pendingTrackInfoItem = audioItem;
                            // The pending item must be set before showDialog, because
                            // onPrepareDialog for the progress dialog reads it to start the
                            // lookup.
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                // Play now and queue as next both start the chosen row immediately through
                // playTrack.
                case audioContextPlayNow: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case audioContextQueueAsNext: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pauses only when the row is the current track of the playlist the service is
                // playing; any other row does nothing.
                case audioContextPause: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case audioContextStop: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                // For the service's current track the playback position is rewound and the cached
                // progress is zeroed; for other rows only the cached progress is zeroed, which
                // needs the cache service. The list is redrawn only when something changed.
                case audioContextReset: {
                    boolean needUpdate = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(position), 0);
                            }
                            needUpdate = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(position), 0);
                                needUpdate = true;
                            }
                        }
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                // With the cache service bound the download starts in-process; otherwise an intent
                // starts the cache service with the URL. This path passes true as the last
                // startDownload argument and as the AUTOPLAY extra, while the background download
                // passes false for both.
                case audioContextDownload: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.url, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app217465.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev137436.app217465.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                case audioContextBackgroundDownload: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.url, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app217465.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev137436.app217465.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; without it the request is dropped.
                case audioContextCancelDownload: {
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.url);
                            }
                        }
                    }
                    break;
                }

                case audioContextDeleteFile: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app217465.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Write-settings access is needed first; once granted, handleStoragePermission
                // continues with the storage permission and then the assignment. Types 1, 2 and 3
                // become sound types 1, 2 and 4.
                case audioContextRingtone: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }

                case audioContextNotification: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }

                case audioContextAlarm: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }

                // Shares the chosen row's text from buildNowPlayingText, falling back to the
                // colour name when it is empty; an error toast replaces the share when the item or
                // playlist is missing.
                case audioContextShare: {
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String msg = buildNowPlayingText(audioItem);

                                if (msg.length() == 0) {
                                    msg = this.getString(R.string.listening_to, ThemeColors.getColorName(this, themeIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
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

                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        return handled;
    }

    /**
     * statusText is recorded even when the view is missing, so the text is still saved and
     * compared by the receivers.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * With the refresh item available, its action view is expanded as the spinner; otherwise the
     * request is remembered and onCreateOptionsMenu starts it.
     */
    private void startRefreshSpin() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Sets the playlist's current index, takes the item from the adapter and, when both the item
     * and the service exist, gives the service this playlist and a play intent carrying the index.
     * It rebinds when not bound, or refreshes the UI at once, after clearing trackTitleView so
     * that the new title is written.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem audioItem = null;
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app217465.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The stored name is turned into an enum with valueOf, so a name that matches no constant
     * throws. Without a stored value the mode comes from the playlist, then from the service, and
     * finally defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        String storedMode = getSharedPreferences(PREF_NAME, MODE_PRIVATE).getString(PREF_PLAYLIST_MODE, null);
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the shown playlist and to the service's playlist, which may be the same
     * object, then persists it; a toast appears only for a non-empty message, so the menu path
     * stays silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_PLAYLIST_MODE, mode.name());
                edit.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The service receives the mode through setRepeatMode and the local playlist through its
     * field, and the mode name is stored in the shared mode preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_REPEAT_MODE, mode.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the one on screen instead of queueing behind it.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Play sends the playlist's current index to the service; pause and stop send their service
     * actions. Previous and next go to the service only when it plays this list; otherwise they
     * move this playlist's index and redraw the rows without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev137436.app217465.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.dev137436.app217465.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves the repeat mode one step through the cycle OFF → ONE_TRACK →
                // ALL_TRACKS → OFF, with a toast naming the new mode.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
            }
        }
    }

    /**
     * Overwritten in onStart with the play mode stored in PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // hands the given playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playing = audioService.getPlaylist();
            if (playing != null) {
                Playlist.prepare();
                // When the service's playlist does not match the shown one, the new list is handed
                // over only if it isSameAs the service's list. The service's current track is then
                // located again: its index is reused when it still points at the playing item,
                // otherwise the item is searched for in the new list, first as an item and then by
                // URL.
                if (!playing.matches((Object) playlist)) {
                    if (!playing.isSameAs(newPlaylist)) {
                        return;
                    }
                    int current = playing.getCurrentIndex();
                    if (current == -1 || !AudioItem.areSame(playing.getItem(current), audioService.getCurrentItem())) {
                        AudioItem playingTrack = audioService.getCurrentItem();
                        if (playingTrack != null) {
                            current = newPlaylist.indexOf(playingTrack);
                            if (current == -1) {
                                current = newPlaylist.indexOf(playingTrack.url);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }
                // The service's playback state is copied so that the new list reports the same
                // state as the one it replaces.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app217465.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
            } else if ("com.mivorio.dev137436.app217465.SetRingtoneService.ERROR"
                    .equals(action)) {
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this playlist. State changes update
     * the seek bar, time, buttons, blink and title and then redraw the rows; position changes
     * update the time; text changes set the title; errors show the message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            RecyclerView.Adapter adapter;

            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev137436.app217465.broadcast.STATE_CHANGED".equals(action)) {
                    // The state arrives as an enum constant name and is converted with valueOf, so
                    // the extra must hold a valid PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState
                            .valueOf(intent
                                    .getStringExtra("com.mivorio.dev137436.app217465.extra.STATE"));

                    intent.getIntExtra("com.mivorio.dev137436.app217465.extra.PLAYER_TYPE", 0);

                    switch (state) {
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = ((SeekBar) findViewById(R.id.seekbar));
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null && timeCurrentView != null) {
                                blinkHelper.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared on stop unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;

                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null && timeCurrentView != null) {
                                blinkHelper.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;

                        case Playing:
                            syncPlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null && timeCurrentView != null) {
                                blinkHelper.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused hides pause and starts the blinking time display; Playing,
                        // Preparing and Stopped stop the blink with the time left visible.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                            break;

                        default:
                            break;
                    }
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev137436.app217465.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra("com.mivorio.dev137436.app217465.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        int seekPos = intent.getIntExtra("com.mivorio.dev137436.app217465.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPos));
                    }
                } else if ("com.mivorio.dev137436.app217465.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While stopped, any other text is replaced by an
                    // empty title, unless the title already shows no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Stopped && statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTitleText(text);
                } else if ("com.mivorio.dev137436.app217465.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev137436.app217465.broadcast.ERROR"
                        .equals(action)) {
                    String msg = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTitleText(msg);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results: loaded or expanded lists replace the shown list, a
     * failed load falls back to expansion, and an expansion error only stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app217465.Radio25444.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it compares the
                // service's list with the list shown up to now.
                boolean maybeAutoplay = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Loaded playlists keep the repeat mode of the list shown before and take the
                // shuffle mode from getPlaybackMode.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackMode = getPlaybackMode();
                Playlist loadedPlaylist = Radio25444_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list takes the kept repeat mode and the stored shuffle mode, goes
                    // to the service, is shown and is saved to the file again.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    savePlaylistFile();
                    if (maybeAutoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app217465.Radio25444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no usable saved file, the playlist is rebuilt by expansion, which also
                // saves it afterwards.
                refreshPlaylist();
            } else if ("com.mivorio.dev137436.app217465.Radio25444.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                Playlist loadedPlaylist;
                boolean maybeAutoplay = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackMode = getPlaybackMode();
                if ((loadedPlaylist = Radio25444_PlaylistManager.getCurrentPlaylist()) != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    // Same steps as a load, except no SAVE request, since the EXPAND intent
                    // already asked the manager to save; the spinner stops even when no playlist
                    // came back.
                    if (maybeAutoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpin();
            } else if ("com.mivorio.dev137436.app217465.Radio25444.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev137436.app217465.Radio25444.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status arrives as an enum constant name; only ERROR_EXPANDING changes
                    // the UI here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs on a background thread and reconciles this playlist's cache entries with the files on
     * disk and with playback. parent must be set before execute. It returns whether any entry
     * changed, and onPostExecute then redraws the rows; the loops check isCancelled so that
     * onStop's cancel ends them early.
     */
    final class CacheStateTask extends AsyncTask<Void, Void, Boolean> {

        Radio25444 parent;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean dataChanged;
            if (parent.playlist != null && parent.audioCacheService != null) {
                final boolean KEEP_DOWNLOADED_FILES = CacheSettings.isCacheEnabled();
                final boolean RUN_INTERRUPTED_QUEUED_DOWNLOAD = CacheSettings.isDownloadEnabled();

                if (parent.audioService != null) {
                    boolean playlistFocus = parent.playlist.isSameAs(parent.audioService.getPlaylist());

                    // When the service plays another list, playlistFocus is false, so the
                    // per-track status block below is skipped for every row.
                    AudioItem playingAudioItem = playlistFocus ? parent.audioService
                            .getCurrentItem() : AudioItem.empty();
                    int count = parent.playlist.size();
                    dataChanged = false;
                    for (int j = 0; j < count && !isCancelled(); j++) {
                        AudioItem audioItem = parent.playlist.getItem(j);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean playingItem = audioItem
                                    .isSameAs(playingAudioItem);
                            if (parent.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = parent.audioCacheService.getCacheItem(url);
                                // A downloaded entry keeps its flag only when caching is enabled
                                // and the file exists. For example, with caching disabled the flag
                                // is cleared even if the file is still on disk.
                                if (cacheItem.downloaded && !(KEEP_DOWNLOADED_FILES && parent.audioExists(url))) {
                                    parent.audioCacheService.setDownloaded(url, false);
                                    dataChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued entry restarts its download when downloads are enabled
                                // and the item is downloadable and not live. PLAYING or STREAMING
                                // entries that are not the service's current item are set to
                                // STOPPED.
                                if (RUN_INTERRUPTED_QUEUED_DOWNLOAD &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        parent.audioCacheService.startDownload(audioItem.url, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playlistFocus || !playingItem)) {
                                    parent.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The service's current item takes STREAMING or PLAYING while playing,
                            // or PAUSED while paused, and each write counts as a change even when
                            // the status was already the same.
                            if (playlistFocus && playingItem) {
                                if (parent.audioService.isPlaying()) {
                                    if (parent.audioService.isStreaming()) {
                                        parent.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        dataChanged = true;
                                    } else {
                                        parent.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        dataChanged = true;
                                    }
                                } else if (parent.audioService.isPaused()) {
                                    parent.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the downloaded flags are checked; no
                    // playback statuses are touched.
                    int count = parent.playlist.size();
                    dataChanged = false;
                    for (int j = 0; j < count && !isCancelled(); j++) {
                        AudioItem audioItem = parent.playlist.getItem(j);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (parent.audioCacheService.hasItem(url)
                                    && parent.audioCacheService.getCacheItem(url).downloaded
                                    && !(KEEP_DOWNLOADED_FILES && parent.audioExists(url))) {
                                parent.audioCacheService.setDownloaded(url, false);
                                dataChanged = true;
                            }
                        }
                    }
                }
            } else {
                dataChanged = false;
            }
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean dataChanged) {
            // A cancelled task never redraws, even if it had already changed entries.
            if (!isCancelled() && dataChanged && parent.recyclerView != null) {
                RecyclerView.Adapter adapter = parent.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Requires the bound cache service and a non-empty URL, then checks whether the file at the
     * cache service's path for that URL exists.
     */
    private boolean audioExists(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }
}
