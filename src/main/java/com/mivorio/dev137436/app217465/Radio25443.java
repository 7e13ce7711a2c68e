/*
 * Shows one radio station list in a RecyclerView with play, pause and stop controls, and drives
 * playback through a bound AudioService whose broadcasts keep the controls, elapsed time and title
 * text in step. The list is built either straight from string-array resources or, when
 * Playlist.isExpandable says so, by Radio25443_PlaylistManager, which loads, expands and saves a
 * JSON file and answers with broadcasts that PlaylistManagerReceiver turns into a new playlist
 * handed on to the service. onStart binds the service and registers three receivers and onStop
 * undoes both, so UI updates only arrive between those two calls. Long-pressing a row opens a
 * context menu whose group id names the action and whose item id carries the row position; it
 * leads to sound-setting permission flows, sharing, cache actions and a two-step track-info
 * dialog. Track-info fields, status text and refresh flags travel through the instance-state
 * bundle so a recreated activity can resume a lookup or re-show the dialog.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * The activity handles clicks on its own control buttons and also serves as the adapter's
 * item-click and context-menu listener, which is why refreshPlaylistView passes this instance to
 * the PlaylistAdapter constructor several times.
 */
public class Radio25443 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean initialState = true;
    /**
     * Static, so every instance of this activity shares one navigator; isParentReachable asks it
     * whether the "material" parent can be reached.
     */
    private static MivorioActivity.ActivityNavigator parentChecker = new MivorioActivity.ActivityNavigator();

    /**
     * Name of the file the playlist manager reads and writes; the same value goes into the LOAD,
     * EXPAND and SAVE intents so all three work on one file.
     */
    private static final String PLAYLIST_FILENAME = "Radio25443_playlist.json";
    /**
     * Id given to every playlist built here, both the resource-built list in onCreate and the
     * empty template that expandPlaylist hands to the manager.
     */
    private static final String PLAYLIST_NAME = "Radio25443/radio_playlist_217465_137436_25443";
    /**
     * Cache file chosen in the cache service as soon as that service connects, through
     * switchCache.
     */
    private static final String CACHE_FILENAME = "Radio25443_cache.dat";

    /**
     * Keys for this activity's private preferences: savePlaybackState writes all three, and
     * refreshPlaylistView reads the list index back to restore the scroll position.
     */
    private static final String SAVED_LIST_INDEX_KEY = "listIndex";
    private static final String SAVED_PLAYER_STATE = "playerState";
    private static final String SAVED_CURRENT_TRACK = "currentTrack";
    /**
     * Keys for the instance-state bundle; onSaveInstanceState writes each one and onCreate reads
     * them back when savedInstanceState is not null.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Request codes for the three sound types. They serve both as permission request codes and as
     * the value kept in permissionRequestCode, so onRequestPermissionsResult and onActivityResult
     * can tell which sound type to set.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Activity-result code for the system write-settings screen started in
     * requestWriteSettingsPermission and checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_SYSTEM = 50;

    /**
     * Managed dialog ids. Showing the progress dialog starts the lookup in onPrepareDialog; when
     * results arrive, showTrackInfo removes it and shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Set to true when a non-configuration instance is retained and reset to false in onPause.
     */
    private boolean retainingInstance;
    private int toolbarColor;
    /**
     * True when the playlist is managed by the playlist manager. It decides whether onStop saves
     * the list and whether onRestart reloads or re-expands it; it is restored from the bundle on
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshPlaylistView starts track 0 and clears the
     * flag; onCreate always resets it to false.
     */
    private boolean autoPlayPending;

    /**
     * A value of -1 means no colour is chosen yet, and onCreate then fills in the theme default.
     * Its colour name is the last fallback share text.
     */
    int themeColor = -1;
    /**
     * Track-info dialog contents, filled by showTrackInfo or by the lookup callbacks, drawn in
     * onPrepareDialog and carried across recreation in the bundle; the scroll offset restores the
     * description's position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. If it is still set when the state is saved, onCreate
     * restores it, and the re-shown progress dialog starts the lookup again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Root of the inflated track-info layout; it stays null until onCreateDialog builds
     * DIALOG_TRACK_INFO, and every use checks for null first.
     */
    private View trackInfoView;
    /**
     * The running lookup, if any. Cancelling the progress dialog or destroying the activity
     * cancels it and clears this field.
     */
    Cancellable trackInfoTask;
    /**
     * URI whose stream lookup last failed. It is volatile so a write made on a background thread
     * is seen on the main thread; isNewBadHtml compares against it to skip a repeat fetch.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is meant to be open; the OK button and cancel both clear
     * it, and onCreate uses it to pick a zero refresh age.
     */
    boolean showingTrackInfo;
    /**
     * Set when a refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem has been found.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh menu entry only for expandable playlists; onCreateOptionsMenu removes the
     * entry when this is false.
     */
    private boolean refreshNeeded;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu entry whose action view shows progress; null when the entry was removed or
     * the menu has not been built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Current list. It can be swapped for the service's own instance on connect, or for the
     * manager's list after a load or expand, so other code should not hold on to an old reference.
     */
    private Playlist playlist;
    private CacheHelper cacheHelper;
    /**
     * Background reconciliation task; onStop cancels it and clears the field.
     */
    private CacheRefreshTask cacheTask;

    /**
     * Views cached on first lookup. onStop clears seekBar and trackTitleView, so the next update
     * looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Sound request waiting on a permission step; -1 in either field means none is pending. Every
     * dialog cancel, denial or completion resets both fields.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so that repeated toggles replace the text instead of stacking new
     * toasts.
     */
    private Toast toast = null;
    private int textColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBinding is set before bindService and serviceBound once connected. onStop unbinds
     * when either is set, so a bind still in progress is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Gates for the context-menu sound and share entries. A false flag leaves its entry out of the
     * menu, and the matching handler then only reports the click as handled.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean shareAvailable = false;
    /**
     * Visibility phase for the next blink tick of the elapsed-time view.
     */
    private boolean blinkVisible = false;
    /**
     * Last text put in the title view. It is kept even when the view is absent, so it can be saved
     * and restored.
     */
    private String statusText;
    /**
     * Created while the activity is constructed, so posted work runs on the main thread where
     * dialogs may be touched.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Screen rotation read once in onCreate; it stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Runs when bindService from onStart or playTrackAt completes. It refreshes the UI from the
     * service and settles whose playlist object the service and the adapter share.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service instance from its binder
            ServiceBinder binder = (ServiceBinder)service;
            // The reference taken from the binder can be null, which is why each step below checks
            // audioService again.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Syncs the controls first so that buttons and time match whatever the service is
            // already doing.
            syncPlaybackUi();

            // A service that was paused before the activity came up starts the blinking elapsed
            // time at once, because no Paused broadcast will arrive for it.
            if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            // An empty service gets this list without auto-play. A service already holding an
            // equivalent list keeps its own instance, which this activity and the adapter then
            // adopt, so both share one current index and state.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's object means later index changes made by the service
                    // show in the adapter without copying.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // Plays track 0 only after the playlist hand-off above, so playTrackAt sends the
                // service the list it now holds.
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. On connect it selects this activity's cache file; on
     * disconnect it clears the bound flag and cacheHelper.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service instance from its binder
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // Points the shared cache service at this activity's own cache file, so cache calls
            // made from here act on that file.
            cacheService.switchCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };
    /**
     * Toggles the elapsed-time view on each tick so that a paused track blinks. It is started for
     * the Paused state and stopped in the other states and in onStop, where the view is also made
     * visible again so it is not left hidden.
     */
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            // Skips the tick while the view has not been looked up yet, and leaves blinkVisible
            // unchanged in that case.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position and reschedules itself every 1000 ms only while isPlaying is
     * true, so it stops by itself after a pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();

                    // -1 means the service has no position yet; any other value is formatted by
                    // TimeFormatter.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String text = TimeFormatter.format(pos);
                        setTimeText(text);
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    // The next poll is posted on the seek bar when it exists, and on the time view
                    // otherwise.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        String text = TimeFormatter.format(pos);
                        setTimeText(text);
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio25443_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Uses the shared static navigator, so all instances get the same answer for the "material"
     * parent.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The layout supplies the recycler, the music_controls stub, the track title, the time view
     * and the ad area that onCreate and the helpers look up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio25443_activity_title);

        // Fills the music_controls stub with the radio control row. If inflation gives no view,
        // the stub is hidden instead.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated root keep the id from radio_controls rather than taking a
            // new one.
            stub.setInflatedId(ViewStub.NO_ID);
            View view = stub.inflate();

            if (view == null)
                stub.setVisibility(View.GONE);
        }

        // The buttons live in the inflated control row, so they can only be found after the stub
        // inflation above; a null check keeps a button that is already set.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The recycler is used without a null check, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = ThemeColors.getDefaultColor(this);

        boolean restoringTrackInfo;

        // Restores the track-info state so that the managed dialogs re-shown after recreation have
        // their contents, and a lookup that was in progress can restart.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A saved pending item or an open dialog counts as restoring track info; this changes
            // the refresh age chosen below.
            restoringTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);

            // Puts the saved title text back; setTrackTitle looks up the view if it is not cached
            // yet.
            if (statusText != null)
                setTrackTitle(statusText);

            // Restores the deferred spinner request and the refresh-menu and expandable flags that
            // onCreateOptionsMenu needs.
            progressPending = savedInstanceState.getBoolean(START_PROGRESS);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        else {
            restoringTrackInfo = false;
        }

        autoPlayPending = false;

        // When the manager is idle, this activity decides how to get the list. When it is busy,
        // this activity just waits for the manager's broadcasts.
        if (!Radio25443_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio25443_track_types, R.array.Radio25443_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // Maximum age of the saved file passed to the manager: 24*60*60*1000 = 86,400,000
                // ms normally, and 0 when track info is shown or being restored.
                long refreshMillis = !showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000 : 0;
                loadPlaylist(refreshMillis);
            }
            else {
                // A list that cannot be expanded is built directly from the four parallel resource
                // arrays and shown at once, with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.id = PLAYLIST_NAME;
                builder = builder.fromResources(this,
                        R.array.Radio25443_track_files,
                        R.array.Radio25443_track_titles,
                        R.array.Radio25443_track_descriptions,
                        R.array.Radio25443_track_types);
                // Shuffle comes from getPlaylistMode and repeat starts OFF, matching what
                // expandPlaylist puts in its template.
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else {
            // Only a fresh start works out the expandable flag here; a recreated activity keeps
            // the value restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio25443_track_types, R.array.Radio25443_track_files);
                refreshNeeded = playlistExpandable;
            }

            // If the manager is expanding, the spinner is shown now; when the menu is not built
            // yet, startRefreshProgress only records the request.
            if (Radio25443_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // Leaves displayRotation at -1 when no default display is returned.
        if (display != null)
            displayRotation = display.getRotation();

        // Passing -1 makes applyThemeColor derive the colours from the toolbar theme rather than
        // using a given colour.
        applyThemeColor(-1);
    }

    /**
     * Builds the "listening to" text from the item's title followed by album, artist and/or genre
     * in parentheses, or from the item's URI when it has no title.
     * @param item  The item to describe. May be null.
     * @return the "listening to" text for the item
     */
    private String formatTrackTitle(AudioItem item) {
        String text = "";

        // A non-empty title takes priority; the URI alone is used only when there is no title.
        if (item != null && item.title != null && item.title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            // The item's year fills the third bracket slot. For example, title "Morning", album
            // "A", no artist and year "1999" give "Morning (A, 1999)".
            String genre = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasGenre = genre != null && genre.length() > 0;

            text = item.title;

            // The bracket is added only if at least one detail exists; the details are joined by
            // ", " in the order album, artist, year.
            if (hasAlbum || hasArtist || hasGenre) {
                text += " (";

                if (hasAlbum) {
                    text += album;

                    if (hasArtist) {
                        text += ", " + artist;
                    }

                    if (hasGenre) {
                        text += ", " + genre;
                    }
                }
                else if (hasArtist) {
                    text += artist;

                    if (hasGenre) {
                        text += ", " + genre;
                    }
                }
                else if (hasGenre) {
                    text += genre;
                }

                text += ")";
            }

            // Remote items also get their URI appended after a space, so the shared text contains
            // the address.
            if (item.isRemote()) {
                if (text.length() > 0)
                    text += " ";

                text += item.url;
            }
        }
        else if (item != null && item.url != null && item.url.length() > 0) {
            // With no title, the URI becomes the whole text; an item with neither leaves text
            // empty.
            text = item.url;
        }

        // The text is always wrapped in the listening_to format, so even a null item yields a
        // non-empty result.
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound. It records the request, then runs it at once if storage
     * writing is already granted; otherwise it asks for the permission, with a rationale dialog
     * first when the platform asks for one.
     */
    private void setSoundWithPermission(int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        // Writing external storage is needed because SetRingtoneService is given the item to put
        // on storage.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The positive button requests the permission using the stored code, so the answer
                // reaches onRequestPermissionsResult with the matching REQUEST_* value. Any other
                // button drops the pending request.
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio25443.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Dismissing the rationale without a button also clears the pending request, so a
                // stale index is never used later.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else {
                // The request code is one of REQUEST_*, and onRequestPermissionsResult switches on
                // that value to choose the sound type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Permission has already been granted
            switch (requestCode) {
                // Maps each request code to its RingtoneManager type; an unknown code does
                // nothing.
                case REQUEST_RINGTONE:
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The request was handled at once, so the pending fields are reset here instead of in
            // a callback.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved file, refreshing it when it is older than refreshMillis.
     * The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long refreshMillis) {
        Intent intent = new Intent("com.mivorio.dev137436.app217465.Radio25443.PlaylistManager.action.LOAD", null, this, Radio25443_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Sent as a long; the values used here are 0 and 86,400,000 ms.
        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshMillis);
        startService(intent);
    }

    /*package*/ final class CacheRefreshTask extends AsyncTask {
        /**
         * Background pass that compares each playlist entry's cache record with the file on disk
         * and with the service's playback, and returns whether any record changed so onPostExecute
         * can redraw the list. activity must be set before execute, because doInBackground
         * dereferences it straight away.
         */
        Radio25443 activity;

        /**
         * The activity's fields are read from the worker thread, so the result depends on their
         * values when the loop reaches each item.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            AudioCacheService c = activity.cacheService;
            boolean refresh = false;

            if (activity.playlist != null && c != null) {
                // Both settings are read once per run, so a change made during the pass takes
                // effect on the next run.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isDownloadEnabled();
                AudioService s = activity.audioService;

                if (s != null) {
                    // Playback markers are only kept when the service is playing this very list;
                    // otherwise no item counts as current.
                    boolean activeList = activity.playlist.isSameAs(s.getPlaylist());
                    // AudioItem.empty() is used when another list is active, so isSameAs finds no
                    // current item.
                    AudioItem now = activeList ? s.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // Checks isCancelled on every item, so a cancel from onStop ends the pass
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.url;
                            boolean current = item.isSameAs(now);

                            if (c.hasItem(uri)) {
                                CacheItem ci = c.getCacheItem(uri);

                                // A downloaded entry whose file is missing (or with caching off) is no longer downloaded.
                                if (ci.downloaded && !(cachingEnabled && activity.isCachedFileAvailable(uri))) {
                                    // Clears the downloaded flag when caching is off or the file
                                    // no longer exists; for example, a file deleted outside the
                                    // app is reset to not downloaded.
                                    c.setDownloaded(uri, false);
                                    refresh = true;
                                }

                                // The state is read from the record fetched before setDownloaded,
                                // so the rules below use the earlier state.
                                CacheItem.CacheState status = ci.state;

                                // Queued entries start downloading only when auto-download is on,
                                // and only for downloadable non-live items; the call passes false
                                // for both streaming and auto-play.
                                if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive())
                                        c.startDownload(item.url, false, false);
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!activeList || !current)) {
                                    // A PLAYING or STREAMING marker left on an item the service is
                                    // no longer on is reset to STOPPED.
                                    c.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }

                            // The current item's record mirrors the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused. A
                            // stopped service leaves the record as it is.
                            if (activeList && current) {
                                if (s.isPlaying()) {
                                    if (s.isStreaming()) {
                                        c.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        refresh = true;
                                    }
                                    else {
                                        c.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        refresh = true;
                                    }
                                }
                                else if (s.isPaused()) {
                                    c.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only the downloaded flags are checked, since no
                    // playback state can be compared.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.url;

                            if (c.hasItem(uri) && c.getCacheItem(uri).downloaded
                                    && !(cachingEnabled && activity.isCachedFileAvailable(uri))) {
                                c.setDownloaded(uri, false);
                                refresh = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    c = activity.cacheService;
                }
            }

            // Boxed because the raw AsyncTask passes its result as an Object to onPostExecute.
            return new Boolean(refresh);
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // Unboxes the flag from doInBackground; the list is redrawn only if the task was not
            // cancelled and at least one record changed.
            boolean needsRefresh = (Boolean)obj;

            if (!isCancelled() && needsRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Builds the options menu from the current flags: share is kept only when shareAvailable is
     * set, and refresh only when refreshNeeded is set. It also stores the refresh item so the
     * spinner can be driven later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is available, the share entry is shown as an always-visible action with its
        // share icon; otherwise it is removed.
        if (shareAvailable) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Keeps the refresh entry for expandable lists and replays a spinner request made before
        // the menu existed; otherwise the stored item is cleared so the spinner helpers do
        // nothing.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending)
                startRefreshProgress();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that leave handled false fall through to super.onOptionsItemSelected, which
        // includes both shuffle entries.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                // Builds share text from the service's now-playing text, then from the list's
                // current item, and finally from the theme colour name.
                String message = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    boolean gotTitle = title != null && title.length() > 0;

                    // Now-playing text equal to the no_track string is not shared, so sharing with
                    // nothing playing does not produce that placeholder.
                    if (gotTitle && !title.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, title);

                    // Remote tracks add their URI after a space, matching formatTrackTitle.
                    AudioItem currentItem = audioService.getCurrentItem();
                    boolean isRemote = currentItem != null && currentItem.isRemote();

                    if (isRemote) {
                        if (message.length() > 0)
                            message += " ";
                        message += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = formatTrackTitle(playlist.getCurrentItem());
                }

                // Used only when neither the service nor the playlist gave any text.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ThemeColors.getColorName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(intent);
                handled = true;
                break;
            // Both shuffle entries update the mode with no toast and leave handled false.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // This entry only shows a toast and does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position and track state first, then asks the manager to rebuild
            // the list from resources and shows the spinner.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Group ids encode the action and item ids encode the row position, and onContextItemSelected
     * decodes them. Invalid positions get no menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);

            // The track-info entry is offered only when the row has an item; otherwise a generic
            // header is shown.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, so devices where hasPhoneService is false
            // do not see it.
            if (ringtoneMenuEnabled && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = false;
        // The context menu stores the track position as the item id and the action as the group
        // id. Groups 1 to 4 and 6 are added by onCreateContextMenu. An id of -1 is passed to
        // the superclass.
        final int index = item.getItemId();

        // Each case reads the row from the playlist again, so an index that has since become stale
        // only gives a null item.
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: // Ringtone
                    // The two permission steps run in order: first write settings, which may open
                    // the system screen, then storage permission in setSoundWithPermission.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings())
                            setSoundWithPermission(REQUEST_RINGTONE, index);
                        else
                            requestWriteSettingsPermission(REQUEST_RINGTONE, index);
                    }
                    handled = true;
                    break;
                case 2: // Notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            setSoundWithPermission(REQUEST_NOTIFICATION, index);
                        else
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION, index);
                    }
                    handled = true;
                    break;
                case 3: // Alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            setSoundWithPermission(REQUEST_ALARM, index);
                        else
                            requestWriteSettingsPermission(REQUEST_ALARM, index);
                    }
                    handled = true;
                    break;
                case 4: // Share
                    if (shareMenuEnabled) {
                        // message stays null after either error toast, so no share intent is sent.
                        String message = null;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);

                            if (selectedItem != null) {
                                message = formatTrackTitle(selectedItem);

                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, ThemeColors.getColorName(this, themeColor));
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (message != null) {
                            Intent intent = new Intent(Intent.ACTION_SEND);

                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);

                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            selectedItem.type.isLive();

                            // Records the item before showing the progress dialog, because
                            // onPrepareDialog reads pendingTrackInfoItem to start the lookup.
                            pendingTrackInfoItem = selectedItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    handled = true;
                    break;
                // Download and play. It goes through the bound cache service when available, and
                // otherwise starts AudioCacheService with a DOWNLOAD intent carrying the URI and
                // AUTOPLAY true.
                case 11: // Download
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                            boolean stream = false;

                            // The false argument matches the stream flag; the third argument is
                            // the auto-play choice, true here and false in the next case.
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.url, stream, true);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev137436.app217465.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", selectedItem.url);
                                intent.putExtra("com.mivorio.dev137436.app217465.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                case 12: // Cache but don't play
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                            // Same path as the download case, but with auto-play false, so the
                            // file is only cached.
                            boolean stream = false;

                            if (cacheService != null)
                                cacheService.startDownload(selectedItem.url, stream, false);
                            else {
                                Intent intent = new Intent("com.mivorio.dev137436.app217465.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", selectedItem.url);
                                intent.putExtra("com.mivorio.dev137436.app217465.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13: // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null)
                            cacheService.cancelDownload(selectedItem.url);
                    }
                    handled = true;
                    break;
                case 14: // Play
                    playTrackAt(index);
                    handled = true;

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15: // Resume
                    playTrackAt(index);
                    handled = true;

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // Pause
                    if (audioService != null && playlist != null) {
                        // Pause, stop and reset touch the service only when this row is the
                        // current track of the very list the service holds; otherwise they only
                        // report handled.
                        boolean isActive = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                        if (isActive) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        boolean isActive = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                        if (isActive) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                case 18: // Reset playback position
                    if (audioService != null && playlist != null) {
                        // Resetting the current track rewinds the service and zeroes the cached
                        // progress. For other rows only the cached progress is zeroed, and only
                        // when the cache service is bound.
                        boolean needsUpdate = false;
                        boolean isActive = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                        if (isActive) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();

                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUrl(index), 0);

                            needsUpdate = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(index), 0);
                                needsUpdate = true;
                            }
                        }

                        // The rows are redrawn only if something was reset, so progress shown from
                        // the cache is refreshed.
                        if (needsUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                    break;
                case 19: // Delete cached file
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            // Deletes through the bound service when possible, and otherwise
                            // through a DELETE intent to AudioCacheService.
                            if (cacheService != null) {
                                cacheService.deleteFile(selectedItem.url);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev137436.app217465.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", selectedItem.url);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Unknown groups go to the superclass, which may handle its own menu entries.
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the two managed dialogs. The platform caches each built dialog and calls
     * onPrepareDialog on every showDialog, which is where content is filled and lookups start.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);

                // Inflated with no parent, and kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can find the rows and the scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Both OK and cancel clear the flag, so the dialog is not restored
                                // after the next recreation.
                                showingTrackInfo = false;
                            }
                        }
                );
                builder.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                );
                dialog = builder.create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the spinner stops the lookup, forgets the item and removes the
                // dialog, so the next request builds a fresh progress dialog. It only acts while a
                // task is running.
                pd.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                }
                            }
                        }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fills DIALOG_TRACK_INFO from the saved fields, or for DIALOG_TRACK_INFO_PROGRESS starts the
     * lookup suited to the pending item. Because managed dialogs are shown again after recreation,
     * a restored pending item restarts its lookup here.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Content is applied only while the dialog is meant to be showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Each detail shows its heading, divider line and text together when non-empty,
                // and hides all three otherwise; the same pattern repeats for album, year, stream
                // status and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restores the saved scroll offset only when a description exists, since
                        // the scroll view holds the long text.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll happens after layout; scrolling before the text
                            // is measured would have no effect.
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Local copy of the pending item, so the branches below keep using the same item.
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                // Live items get stream statistics over the network; other items get their tags
                // read from an asset or a URL.
                if (item.type.isLive()) {
                    // This is a stream item so load up the stream statistics.
                    if (isNewBadHtml(item.url)) {
                        // A URI that equals lastBadHtml, or a null URI, skips the fetch and shows
                        // the dialog with empty stats.
                        pendingTrackInfoItem = item;

                        // A failed fetch remembers the URI, so the next request for it skips the
                        // network.
                        final MetadataTask.TrackCallback callback = new Radio25443LoadListener(this, item);

                        MetadataTask task = new MetadataTask(callback);

                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                    else {
                        // Shows the item's own title and description with a blank stream-status
                        // section.
                        showTrackInfo(item, StreamStats.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = item;

                    // The non-stream callback fills the dialog from the file's tags, with the
                    // stream status left blank.
                    final TrackInfoCallback callback = new Radio25443TrackInfoCallback(this, item);

                    // Assets are opened from the playlist folder when one is set. For example,
                    // folder "music" and URL "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);

                        trackInfoTask = task;

                        try {
                            String fileName = item.url;
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder))
                                fileName = folder + "/" + fileName;
                            // openFd can throw IOException, for example when the asset is missing
                            // or compressed; the catch block handles that.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Clears the task and pending item before posting, so a cancel on the
                            // spinner no longer has a task to stop.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(
                                        new Radio25443ShowInfoTask(this, item)
                                );
                            }
                        }

                    }
                    else {
                        // Non-asset, non-live items have their tags read from the URL.
                        UrlMetadataTask task = new UrlMetadataTask(callback);

                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            }
            else if (handler != null) {
                // With no pending item there is nothing to look up, so a toast task is posted
                // instead.
                handler.post(
                    new Radio25443ToastTask(this)
                );
            }
        }
    }

    /**
     * Binds the audio service unless a bind is in progress or done, registers each receiver once,
     * and then syncs the controls with whatever state is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Refreshed on every start, so a preference changed elsewhere applies when the user
        // returns.
        playerType = PodcastPreferences.getPlayMode(this);

        // serviceBinding stops a second bindService while the first is still connecting.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev137436.app217465.audio.action.START",
                            null,
                            this,
                            AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app217465.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed; the connection callback then stores
            // it and hands over the playlist.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The null checks stop double registration; onStop unregisters each receiver and sets it
        // back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app217465.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev137436.app217465.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app217465.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app217465.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app217465.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            // The receiver has just been created, so this check always passes.
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app217465.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev137436.app217465.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app217465.Radio25443.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev137436.app217465.Radio25443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app217465.Radio25443.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app217465.Radio25443.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app217465.Radio25443.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Updates the UI straight away when the service reference survived from an earlier bind;
        // otherwise the connection callback does it.
        syncPlaybackUi();
    }

    /**
     * Brings the title, time and buttons in line with the service. It does nothing unless the
     * service is playing this activity's list.
     */
    private void syncPlaybackUi() {
        // Make sure player status matches UI
        if (audioService != null && isPlaybackActive()) {
            // With no current track the time shows "0:00", but the buttons are still updated
            // below.
            if (audioService.hasCurrentTrack()) {
                // The title is fetched only when no view is cached yet; playTrackAt clears the
                // cache so a new track refreshes its title.
                if (trackTitleView == null) {
                    String text = audioService.getNowPlayingText();

                    setTrackTitle(text);
                }

                int position = audioService.getPosition();

                if (position != -1) {
                    String text = TimeFormatter.format(position);

                    setTimeText(text);
                } else {
                    setTimeText("0:00");
                }

                // Starts the once-per-second position polling while playing.
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000);
            }
            else {
                setTimeText("0:00");
            }

            // Called with the service's own playing flag; updatePlayPauseButtons also requires
            // this activity's list to be the active one.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Stores the scroll position and track index whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Releases everything onStart acquired and saves the managed playlist, so nothing keeps
     * running on behalf of a hidden activity.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skips the save while the manager is already saving or expanding, which avoids two
        // writers on one file.
        if (playlistExpandable && !Radio25443_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancelling stops the reconciliation loop at its next isCancelled check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even while still binding, then clears both flags so the next onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Drops the cached views so that the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Stops blinking and forces the time visible, so it is not left hidden on return.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Collapses the spinner and clears any deferred spinner request.
        stopRefreshProgress();
    }

    /**
     * On return, an expandable list is refreshed according to the manager's saved status: EXPANDED
     * leads to a full re-expansion, and SAVED leads to a load with the 86,400,000 ms age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // Other statuses start no manager work here.
            PlaylistStatus status = Radio25443_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                long refreshMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(refreshMillis);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels the lookup and drops the pending item and the service reference so that no callback
     * works on a destroyed activity.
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
     * Only marks the flag; the value returned comes from the superclass.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state and refresh flags that onCreate restores.
     */
    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);

        // Saved only when a lookup is pending; a missing entry reads back as null and means
        // nothing to resume.
        if (pendingTrackInfoItem != null)
            out.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);

        out.putString(LAST_BAD_7_HTML, lastBadHtml);
        out.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // last stored offset is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                out.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        out.putString(TRACK_INFO_TITLE, trackInfoTitle);
        out.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        out.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        out.putString(TRACK_INFO_YEAR, trackInfoYear);
        out.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        out.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        out.putBoolean(START_PROGRESS, progressPending);
        out.putBoolean(NEED_REFRESH, refreshNeeded);
        out.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        out.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Returning from the write-settings screen continues the pending sound request with the
     * storage step when writing is now allowed, and drops it otherwise.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_SYSTEM) {
            if (canWriteSettings()) {
                // Both pending fields must be set; a reset field means the request was already
                // dropped.
                if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                    setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
            }
            else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishes a storage permission request by setting the sound for the stored track index when
     * the first result is granted; an empty result array counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneForItem(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneForItem(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneForItem(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared in every case, including codes handled by the superclass, so one answer ends the
        // pending request.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service as intents; previous and
     * next move the service when it holds this list, or only the list cursor otherwise.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Play hands this list to the service and starts the current index; with no
                // playlist the index sent is 0.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // The track index and player type travel as intent extras, alongside the
                        // fields set on the service object.
                        intent.putExtra("com.mivorio.dev137436.app217465.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev137436.app217465.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlaybackActive()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        // Without active playback, previous only moves the cursor and redraws the
                        // rows; nothing starts playing.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.next:
                    if (isPlaybackActive()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new mode.
                case R.id.indicator_shuffle:
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    else
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
                    // playlist or mode counts as OFF.
                    Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }

                    break;
            }
        }
    }

    /**
     * Row taps start that row; negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Colours the control row with the status-bar colour when one is given (-1 means none), then
     * applies the text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int color) {
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyThemeColor(color);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Before API 23 the write-settings check does not exist, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);

        return canWrite;
    }

    /**
     * A device without a TelephonyManager is treated as having phone service; only PHONE_TYPE_NONE
     * counts as no phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * One listener serves both buttons and tells them apart by the which value; cancelListener
     * covers dismissal without a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);

        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * First step for setting a sound on API 23 and later. It records the request and offers the
     * system write-settings screen; the result returns to onActivityResult under
     * REQUEST_WRITE_SETTINGS_SYSTEM.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens the settings page for this package only, using the package:
                            // URI.
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            intent.setData(Uri.parse("package:com.mivorio.dev137436.app217465"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS_SYSTEM);
                            break;
                        // The negative button clears the pending request, so a later activity
                        // result does not resume it.
                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                    }
                }
            };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Records the text even when no view is found, so onSaveInstanceState can keep it.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * Caches the time view on first use; later calls reuse it.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * Attaches the adapter on first use and swaps the list in afterwards, restores the saved
     * scroll position, and may start pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The adapter is created only once; later calls hand it the new list so the same
            // adapter object stays attached.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio25443));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Scrolls to the first fully visible row saved by savePlaybackState, or to row 0 when
            // nothing was saved.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt(SAVED_LIST_INDEX_KEY, 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if (autoPlayPending && playlist != null && audioService != null) {
                boolean active = playlist.isSameAs(audioService.getPlaylist());

                // Auto-play starts track 0 only when the service is stopped, or paused on a
                // different list; a pause on this list is kept.
                if (audioService.isStopped() || (audioService.isPaused() && !active))
                    playTrackAt(0);

                autoPlayPending = false;
            }
        }
    }

    /**
     * Returns the shuffle mode for this activity's playlist. The mode saved by setPlaylistMode
     * comes first; the playlist's and the service's modes are only used when no mode is saved.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app217465.AudioActivity", MODE_PRIVATE);
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        // A stored name that is not a ShuffleMode constant makes valueOf throw
        // IllegalArgumentException.
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Applies the mode to both the activity's list and the service's list, which may be different
     * objects, then saves it so getPlaylistMode returns it from then on.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app217465.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is stored before the toast appears.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the mode on the service and on this list, and saves it under REPEAT_MODE in the shared
     * AudioActivity preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app217465.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Shows exactly one of play and pause: pause only while playing this activity's list, play in
     * every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean validState = isPlaying && isPlaybackActive();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {
            if (validState)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {
            if (validState)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and the cached file exists
     * on disk.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Final step of setting a sound. It checks storage and item, refuses live streams and
     * ringtones on phoneless devices, and otherwise hands the item and folder to
     * SetRingtoneService, whose result is broadcast as RINGTONE_SET or ERROR.
     */
    private void setRingtoneForItem(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts as writable; a read-only mount leads to the no-storage toast
        // below.
        boolean canWriteSDCard = Environment.MEDIA_MOUNTED.equals(state);

        if (canWriteSDCard) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (item != null) {
                // A live stream has no file to install, so it is refused with a message naming the
                // sound type.
                if (item.type.isLive())
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.mivorio.dev137436.app217465.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev137436.app217465.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev137436.app217465.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the list cursor, then asks the service to play that index. The adapter item is fetched
     * after setCurrentIndex, and with no item or no service nothing is sent.
     */
    private void playTrackAt(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // The adapter holds the same list, so its item at position confirms that the row exists
        // before playback starts.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app217465.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes the next syncPlaybackUi reload the now-playing
            // text.
            trackTitleView = null;

            // If not yet bound, binds with the play intent so the connection callback syncs the
            // UI. Otherwise the UI is synced now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * True only for a non-null URI that differs from the last failed one. For example, with
     * lastBadHtml "u1", "u1" gives false and "u2" gives true; a null URI gives false.
     */
    private boolean isNewBadHtml(String currentUri) {
        return !(currentUri == null || currentUri.equals(lastBadHtml));
    }

    /**
     * Stores stream statistics as dialog text and swaps the spinner for the info dialog. Task
     * state is cleared at once, and the dialog work is posted to the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamStats stats) {
        // Cleared before posting, so a spinner cancel in the meantime finds no task to stop.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                        // Lines are joined with the platform line separator.
                        String properties = System.getProperty("line.separator");

                        // The compare is by reference, so the object returned by
                        // StreamStats.empty() means no stats. A song title is placed after a blank
                        // line: "Station" and "Song" give "Station", an empty line, then "Song".
                        if (stats != null && stats != StreamStats.empty()) {
                            if (stats.getSongTitle().length() > 0)
                                trackInfoTitle = item.title + properties + (properties + stats.getSongTitle());
                            else
                                trackInfoTitle = item.title;
                            // Stream status lists online or offline, then current and unique
                            // listeners, peak, maximum and bitrate, each on its own line.
                            trackInfoShoutcast = (stats.online != 0
                                    ? getString(R.string.metadata_status_online)
                                    : getString(R.string.metadata_status_offline))
                                    + properties
                                    + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
                                    + properties
                                    + getString(R.string.metadata_peak_listeners, stats.peakListeners)
                                    + properties
                                    + getString(R.string.metadata_max_listeners, stats.maxListeners)
                                    + properties
                                    + getString(R.string.metadata_bitrate, stats.bitrate);
                        } else {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }

                        // Stream lookups have no tags, so these sections are emptied and
                        // onPrepareDialog hides them.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        isNewBadHtml(item.url);
                    }
                }
            );
        }
    }

    /**
     * The lookup has delivered, so the task is no longer running.
     */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    /**
     * New track details start the dialog at its top.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * The pending item has been answered.
     */
    void updateTrackInfoButtons() {
        pendingTrackInfoItem = null;
    }

    /**
     * Gets a user-friendly name of the ringtone type corresponding to the specified type constant.
     * @param type  The RingtoneManager type whose friendly name is needed.
     * @return a string containing a user-friendly name for the ringtone type
     */
    private String getRingtoneTypeName(int type) {
        String name = null;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Gets the event name for Analytics event triggering.
     * @return the event name to use when tracking events
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources and save it afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app217465.Radio25443.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio25443_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.id = PLAYLIST_NAME;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        Playlist newTemplate = builder.build();
        // The empty template is published in the manager's static slot before the intent starts,
        // so the manager can fill it with the resource tracks.
        Radio25443_PlaylistManager.setCurrentPlaylist(newTemplate);

        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILES_RES_ID", R.array.Radio25443_track_files);
        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio25443_track_titles);
        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio25443_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio25443_track_types);
        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshProgress();
    }

    /**
     * Stores the first fully visible row and, when a list exists, its state name and current
     * index, in private preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION, as for an empty or unlaid list, is stored as row 0.
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt(SAVED_LIST_INDEX_KEY, listIndex);

                    if (playlist != null) {
                        editor.putString(SAVED_PLAYER_STATE, playlist.state.name());
                        editor.putInt(SAVED_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands the current list to the manager through its static slot, then asks it to write
     * PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app217465.Radio25443.PlaylistManager.action.SAVE", null, this, Radio25443_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Set before startService, so the manager finds the list when it handles the intent.
        Radio25443_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when both exist and the service's list is equivalent to this activity's list; most
     * UI updates depend on this.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the service's current track and
     * player state when the service is already playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A null service or list leaves the service untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // The callers assign playlist before calling, so this compares the service's list
                // with the new list. When they do not match, the service's current track is
                // searched for in the new list.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playing some unrelated list is left alone entirely; the method
                    // returns early.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is kept when it still points at the item being played.
                    // Otherwise the item is searched for by object and then by URL; for example,
                    // an item found only by URL at row 3 gives index 3.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = newPlaylist.indexOf(current);

                            if (index == -1)
                                index = newPlaylist.indexOf(current.url);
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's cursor unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Copies the playback state so the new list shows the service as playing, paused
                // or stopped.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Expands the refresh item's action view to show progress. Without the item yet, it only sets
     * progressPending for onCreateOptionsMenu to replay.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Always clears progressPending, so a stop before the menu exists also cancels the deferred
     * spinner.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        progressPending = false;
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Recolours the control icons and texts. With -1 the text colour comes from the toolbar theme,
     * and otherwise the given colour is used.
     */
    private void applyThemeColor(int color) {
        // If the theme cannot be resolved, textColor keeps its previous value.
        if (color == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (theme != 0)
                textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, theme));
        }
        else {
            textColor = color;
        }

        // secondaryColor equals textColor unless the toolbar theme supplies an accent.
        secondaryColor = textColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (theme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, theme), textColor);
        }

        ImageView playButtonView = (ImageView)findViewById(R.id.play);

        if (playButtonView != null)
            playButtonView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButtonView = (ImageView)findViewById(R.id.pause);

        if (pauseButtonView != null)
            pauseButtonView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);

        if (trackTitle != null)
            trackTitle.setTextColor(textColor);

        TextView currentTime = (TextView)findViewById(R.id.time_current);

        if (currentTime != null)
            currentTime.setTextColor(textColor);

        ImageView imageView = (ImageView)findViewById(R.id.stop);

        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts, and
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
     * Turns audio service broadcasts into UI updates, and ignores all of them unless the service
     * is playing this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked once per broadcast; a broadcast about another list changes nothing here.
            boolean isActive = isPlaybackActive();

            if (isActive) {
                if ("com.mivorio.dev137436.app217465.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app217465.extra.PLAYER_TYPE", 0);
                    // The state name must match a PlaybackState constant; a null or unknown name
                    // makes valueOf throw.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateText);

                    switch (newState) {
                        // Preparing shows the new title and the pause button, and resets the seek
                        // bar and time to zero with blinking stopped.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setTimeText("0:00");
                            break;
                        // Stopped resets progress and shows play. A real title is blanked, while
                        // the no_track text is kept.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        // Playing resyncs from the service, which also restarts position polling,
                        // then shows pause and stops blinking.
                        case Playing:
                            syncPlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and blinks the elapsed time until another state
                        // arrives.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null)
                                blinkTimer.start();
                            break;
                        default:
                            break;
                    }

                    // The rows are redrawn after every state change, so their markers follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.mivorio.dev137436.app217465.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position comes with the broadcast, so no call to the service is needed;
                    // the seek bar is updated only when it exists.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev137436.app217465.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        String text = TimeFormatter.format(position);
                        setTimeText(text);
                    }
                    else {
                        int position = intent.getIntExtra("com.mivorio.dev137436.app217465.extra.SEEK_POSITION", 0);
                        String text = TimeFormatter.format(position);
                        setTimeText(text);
                    }
                }
                else if ("com.mivorio.dev137436.app217465.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes no_track. While stopped, a real status is replaced by an
                    // empty title so a stopped station does not keep showing its old title.
                    if (text == null || text.length() == 0)
                        text = getString(R.string.no_track);
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";

                    setTrackTitle(text);
                }
                else if (!"com.mivorio.dev137436.app217465.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev137436.app217465.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a missing message leaves the title as
                    // it is.
                    String message = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.ERROR_MESSAGE");

                    if (message != null) setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded list replaces the current one, a missing
     * file leads to expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app217465.Radio25443.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, against the old list, to decide whether
                // the service may take the new one.
                boolean audioIsPlayable = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager publishes its result in the same static slot that expandPlaylist and
                // savePlaylist write to.
                Playlist newPlaylist = Radio25443_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // A loaded playlist keeps the repeat mode of the list shown before and the
                    // configured shuffle mode, whatever was stored in the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Writes the loaded list back so the file reflects the carried-over modes.
                    savePlaylist();

                    if (audioIsPlayable) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ("com.mivorio.dev137436.app217465.Radio25443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file exists, so the list is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev137436.app217465.Radio25443.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same hand-off as for a load. It differs only in that there is no save here,
                // because the expand request already asked the manager to save, and the spinner is
                // stopped at the end.
                boolean audioIsPlayable = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio25443_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (audioIsPlayable) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stops the spinner even when the manager returned no list.
                stopRefreshProgress();
            }
            else if (!"com.mivorio.dev137436.app217465.Radio25443.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev137436.app217465.Radio25443.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; PLAYLIST_SAVED needs no action.
                String statusName = intent.getStringExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // The status must name a PlaylistStatus constant, or valueOf throws; only
                    // ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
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
}
