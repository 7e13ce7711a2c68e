/*
 * Runs a radio screen that lists a playlist in a RecyclerView and drives a bound AudioService with
 * play, pause and stop buttons. onCreate either asks Radio25436_PlaylistManager to load a cached
 * playlist or builds one from resource arrays. The manager replies through broadcasts, and the
 * playlist it delivers is handed to or adopted from the service in attachPlaylist. A track info
 * request starts at the context menu, which sets pendingItem and shows progress dialog 3.
 * onPrepareDialog then starts a metadata task, and the callback fills the trackInfo fields, sets
 * showingTrackInfo and shows dialog 2. onStart binds and registers both receivers, and onStop
 * saves, unbinds and unregisters them in that order.
 */
package com.mivorio.dev137436.app217465;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

public class Radio25436 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The same file name is sent with the load, expand and save requests, so a playlist saved on
     * stop is the one the next load reads.
     */
    private static final String SAVE_PLAYLIST_FILENAME = "Radio25436_playlist.json";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms.
     */
    private static final long DEFAULT_EXPANDED_PLAYLIST_MAX_AGE = 1000 * 60 * 60 * 24L; // 24 hours

    /**
     * Static, so every instance of this screen shares it; isParentReachable is its only use here.
     */
    private static MivorioActivity.ActivityNavigator navigator = new MivorioActivity.ActivityNavigator();

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until a playlist is built or delivered. The manager's broadcast can replace it, and
     * attachPlaylist can replace it with the service's own instance.
     */
    private Playlist playlist;
    /**
     * Taken from the binder's serviceRef, so it can be null even after a connection; every use
     * checks for null first. onDestroy clears it.
     */
    private AudioService audioService;

    /**
     * Non-null only between onStart and onStop; null means the receiver is not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Inflated in onCreateDialog for id 2 and null before that; onPrepareDialog fills it only when
     * it exists.
     */
    private View trackInfoView;

    /**
     * Applied after the dialog lays out. checkForPlaylist and updateTrackInfo reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * The six strings below are read by onPrepareDialog for id 2, and a null or empty value hides
     * its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Set by the context menu and read by onPrepareDialog for id 3. It is cleared when the lookup
     * answers, fails to open, is cancelled, or the activity is destroyed.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, or null when none runs; onDestroy and the progress dialog's cancel
     * listener cancel it through this field.
     */
    Cancellable metadataTask;
    /**
     * Set by the load listener when a stream's statistics page failed; isNewUrl treats that url
     * as already failed.
     */
    volatile String lastBadHtml;

    /**
     * Decided once in onCreate. It chooses between loading and building the playlist, and onStop
     * saves only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * The two flags together keep onStart from binding twice. bindPending is not cleared on
     * connection, only in onStop, so onStop unbinds whenever either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Created with the looper of the constructing thread, so posted runnables run there rather
     * than on the lookup's thread.
     */
    private final Handler handler = new Handler();

    /**
     * onPrepareDialog fills dialog 2 only while this is true. It is set just before showDialog(2)
     * and cleared by the OK button or by cancel.
     */
    boolean showingTrackInfo;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Looked up lazily by setTitleText and dropped in onStop.
     */
    private TextView trackTitleView;

    /**
     * The service's playlist wins whenever it has one. If it is empty, this activity's playlist is
     * attached; if it is the same playlist, the activity adopts the service's instance.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName cn, IBinder service) {

            // The binder is cast to ServiceBinder and its serviceRef read; a null result leaves
            // the activity without a service while serviceBound is still set.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Attaching first means the button update below checks the playlist the activity now
            // holds.
            attachPlaylist();
            updatePlayPauseButtons(audioService != null && audioService.isPlaying());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            // Only the flag is reset here; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Called by the load listener with the stream's statistics, or StreamStats.empty() when
     * there are none. The dialog work is posted to the UI thread.
     */
    void checkForPlaylist(final AudioItem item, final StreamStats stats) {
        // These are cleared on the caller's thread before posting, so a new request can start once
        // this result is in.
        metadataTask = null;
        pendingItem = null;

        handler.post(new Runnable() {

            @Override
            public final void run() {
                // Dismisses the progress dialog before dialog 2 appears.
                removeDialog(3);

                String lineSeparator = System.getProperty("line.separator");
                // The test against StreamStats.empty() is by identity, so only that exact instance
                // counts as no statistics.
                if (stats == null || stats == StreamStats.empty()) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                } else {
                    if (stats.getSongTitle().length() > 0) {
                        // For example, title "Jazz" with song "Tune" becomes "Jazz", two line
                        // separators, then "Tune".
                        trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Builds five lines: online or offline (any nonzero online value counts as
                    // online), current and unique listeners, peak listeners, max listeners, and
                    // bitrate.
                    trackInfoShoutcast = ((stats.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                            lineSeparator + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) +
                            lineSeparator + getString(R.string.metadata_peak_listeners, stats.peakListeners) +
                            lineSeparator + getString(R.string.metadata_max_listeners, stats.maxListeners) +
                            lineSeparator + getString(R.string.metadata_bitrate, stats.bitrate);
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;

                // Each result opens the dialog scrolled to its top.
                trackInfoScrollY = 0;

                // The flag must be set before showDialog, or onPrepareDialog would leave the view
                // unfilled.
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    /**
     * The lookup has delivered, so the task is no longer running.
     */
    void clearTrackInfo() {
        // Only the reference is dropped; the task itself is not cancelled here.
        metadataTask = null;
    }

    /**
     * New track details start the dialog at its top.
     */
    void updateTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * The pending item has been answered.
     */
    void interrupt() {
        pendingItem = null;
    }

    /**
     * Handles the manager's broadcasts. SAVED and ERROR are registered in onStart but match
     * neither branch, so they have no effect.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio25436_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
                    || Radio25436_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // The manager keeps the playlist in static state, and the broadcast only signals
                // that it is ready.
                Playlist pending_playlist = Radio25436_PlaylistManager.getCurrentPlaylist();
                if (pending_playlist != null) {
                    playlist = pending_playlist;
                    // Each delivered playlist is forced to no repeat and sequential order,
                    // whatever was saved with it.
                    playlist.repeatMode = Playlist.RepeatMode.OFF;
                    playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    // Attaching before refreshList lets the list show the service's instance when
                    // the service already holds the same playlist.
                    attachPlaylist();
                    refreshList();
                }
            } else if (Radio25436_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // Playlist not yet cached, so expand it
                expandPlaylist();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another screen's playlist are ignored.
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev137436.app217465.broadcast.STATE_CHANGED".equals(action)) {
                    // valueOf requires the extra to be the exact name of a PlaybackState constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                            intent.getStringExtra("com.mivorio.dev137436.app217465.extra.STATE"));
                    // Preparing counts as playing, so pause is shown while the stream starts.
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Preparing
                            || state == AudioService.PlaybackState.Playing);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        // Rebinds every row so they redraw for the new state.
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev137436.app217465.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        // A missing or empty text shows the no-track string instead.
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTitleText(nowPlayingText);
                } else if ("com.mivorio.dev137436.app217465.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.ERROR_MESSAGE");
                    // Without a message the title is left as it was.
                    if (message != null) {
                        setTitleText(message);
                    }
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while this playlist plays.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // For example, if the service plays another screen's playlist, playing is true but
        // isPlaying is false, so play shows.
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void setTitleText(String titleText) {
        // Re-found after onStop cleared it; if the layout lacks the view, the text is dropped.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Publishes an empty playlist shell, then has the manager build the tracks from the arrays.
     * The result arrives as PLAYLIST_EXPANDED and is saved to SAVE_PLAYLIST_FILENAME.
     */
    private void expandPlaylist() {
        // Built with the application context, unlike the load and save intents.
        Intent expandIntent = new Intent(Radio25436_PlaylistManager.ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Radio25436_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Uses the same id string as the playlist onCreate builds from resources.
        builder.id = "Radio25436/radio_playlist_217465_137436_25436";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = this.getClass().getName();
        // The shell is stored as the manager's current playlist before the expand intent is sent.
        Radio25436_PlaylistManager.setCurrentPlaylist(builder.build());

        // Each of the four arrays is passed by resource id, not by content.
        expandIntent.putExtra(Radio25436_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Radio25436_track_files);
        expandIntent.putExtra(Radio25436_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Radio25436_track_titles);
        expandIntent.putExtra(Radio25436_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio25436_track_descriptions);
        expandIntent.putExtra(Radio25436_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Radio25436_track_types);
        expandIntent.putExtra(Radio25436_PlaylistManager.EXTRA_FILENAME, SAVE_PLAYLIST_FILENAME);
        // Asks the manager to write the result to the file once expansion finishes.
        expandIntent.putExtra(Radio25436_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);

        startService(expandIntent);
    }

    /**
     * The reply comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(Radio25436_PlaylistManager.ACTION_LOAD_PLAYLIST, null, this, Radio25436_PlaylistManager.class);
        intent.putExtra(Radio25436_PlaylistManager.EXTRA_FILENAME, SAVE_PLAYLIST_FILENAME);
        // onCreate passes the 24-hour default here.
        intent.putExtra(Radio25436_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent(Radio25436_PlaylistManager.ACTION_SAVE_PLAYLIST, null, this, Radio25436_PlaylistManager.class);
        saveIntent.putExtra(Radio25436_PlaylistManager.EXTRA_FILENAME, SAVE_PLAYLIST_FILENAME);
        // The save intent carries only the file name, so the playlist must be set as the manager's
        // current playlist first.
        Radio25436_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void refreshList() {
        if (recycler.getAdapter() == null) {
            // The first call creates the adapter with this activity passed three times and the row
            // layout; later calls only swap the playlist.
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio25436));
        } else {
            ((PlaylistAdapter) recycler.getAdapter()).setPlaylist(playlist);
        }
    }

    /**
     * Gives this playlist to a service that has none, or adopts the service's instance of the
     * same playlist with its current track and state. A service on another playlist is left alone.
     */
    private void attachPlaylist() {
        // Does nothing until both the playlist and the service exist; it runs again from
        // onServiceConnected and from the manager's broadcast, whichever comes last.
        if (playlist != null && audioService != null) {
            Playlist service_playlist = audioService.getPlaylist();
            if (service_playlist == null || service_playlist.size() == 0) {
                audioService.setPlaylist(playlist);
                // The same player type value 3 is sent with the start and play intents.
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            } else if (playlist.isSameAs(service_playlist)) {
                // Adopting the service's instance shares its current index and state with this
                // screen.
                playlist = service_playlist;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                // The adapter is still null when the service connects before refreshList has run.
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(service_playlist);
                }
                if (audioService.hasCurrentTrack()) {
                    setTitleText(audioService.getNowPlayingText());
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    // Convenience method
    private boolean isPlayingThisPlaylist() {
        // False while either side is missing, which blocks every control except play.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Plays the tapped row: the playlist goes to the service, which plays the row's index.
     */
    private void playTrack(int recyclerIndex) {
        if (playlist != null) {
            // The index is set on the playlist before the service receives it and is also sent in
            // the intent.
            playlist.setCurrentIndex(recyclerIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(recyclerIndex) : null;
        // Nothing is sent when there is no adapter, no item at that row, or no service.
        if (item != null && audioService != null) {
            // Unlike attachPlaylist, this replaces whatever playlist the service holds.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app217465.extra.TRACK_INDEX", recyclerIndex);
            startService(intent);
        }
    }

    @Override
    public final void onItemClick(int recyclerIndex) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (recyclerIndex >= 0) {
            playTrack(recyclerIndex);
        }
    }

    @Override
    public void onClick(View view) {
        // Every button needs a bound service; with none, the click does nothing.
        if (view != null && audioService != null) {
            String action = null;
            switch (view.getId()) {
                case R.id.play: {
                    // Play hands the service this playlist directly, so it works even when the
                    // service was playing another playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts at the playlist's current index, or at 0 when there is no playlist.
                    intent.putExtra("com.mivorio.dev137436.app217465.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev137436.app217465.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    break;
                }
                case R.id.pause: {
                    action = audioService.getPauseAction();
                    break;
                }
                case R.id.stop: {
                    action = audioService.getStopAction();
                    break;
                }
                case R.id.prev: {
                    action = audioService.getPreviousAction();
                    break;
                }
                case R.id.next: {
                    action = audioService.getNextAction();
                    break;
                }
                default: {
                    break;
                }
            }
            // Pause, stop, previous and next act only on the service playing this playlist.
            if (action != null && isPlayingThisPlaylist()) {
                startService(new Intent(action, null, this, audioService.getClass()));
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio25436_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        // Asks the shared navigator with the key "material".
        return navigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The menu item id carries the row index and the group id the action; group 6 is track info.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Group 6 matches the menu item added in onCreateContextMenu.
        if (menuItem.getGroupId() == 6 && playlist != null) {
            // The item id is the row index set in onCreateContextMenu.
            AudioItem currentItem = playlist.getItem(menuItem.getItemId());
            if (currentItem != null) {
                // onPrepareDialog for id 3 reads pendingItem to start the lookup.
                pendingItem = currentItem;
                showDialog(3);
            }
            // The selection counts as handled even when no item exists at that index.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int recyclerIndex) {
        // An invalid index leaves the menu empty, so nothing is shown.
        if (playlist != null && playlist.isValidIndex(recyclerIndex)) {
            menu.setHeaderTitle(playlist.getItem(recyclerIndex).title);
            // Group 6 marks track info, the item id carries the row, and the order is 0.
            menu.add(6, recyclerIndex, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    /**
     * The controls stub is inflated before the buttons are looked up, because they live inside it.
     * While the manager is already loading or expanding, its broadcast delivers the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio25436_activity_title);

        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            // Inflating replaces the stub in the layout, so the buttons and indicators below can
            // then be found by id.
            controlStub.inflate();
        }
        // This screen has no play modes and no position display.
        for (int id : new int[]{R.id.seekbar, R.id.time_current, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            // Each of these ids must exist after inflation, since the result is used without a
            // null check.
            findViewById(id).setVisibility(View.GONE);
        }

        playButton = (ImageButton) findViewById(R.id.play);
        playButton.setOnClickListener(this);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        pauseButton.setOnClickListener(this);
        stopButton = (ImageButton) findViewById(R.id.stop);
        stopButton.setOnClickListener(this);

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Decided from the track types and files arrays.
        playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio25436_track_types, R.array.Radio25436_track_files);
        // While the manager is busy, neither branch runs, and no playlist exists until its
        // broadcast arrives.
        if (!Radio25436_PlaylistManager.isLoadingOrExpanding(this)) {
            if (playlistExpandable) {
                // Cached playlists up to 86,400,000 ms old are requested.
                loadPlaylist(DEFAULT_EXPANDED_PLAYLIST_MAX_AGE);
            } else {
                // Create the playlist from the base assets
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Uses the same id string as expandPlaylist's shell.
                builder.id = "Radio25436/radio_playlist_217465_137436_25436";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio25436_track_files,
                        R.array.Radio25436_track_titles, R.array.Radio25436_track_descriptions,
                        R.array.Radio25436_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.className = this.getClass().getName();
                // Built synchronously, so the list shows at once; the service is attached later,
                // in onServiceConnected.
                playlist = trackBuilder.build();
                refreshList();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // bindPending stops a second bind while the first connection is still pending.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev137436.app217465.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app217465.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE starts the service if it is not running.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app217465.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app217465.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app217465.broadcast.ERROR");
            // Both filters add the default category alongside their actions.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            registerReceiver(audioReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            // Registers all five manager actions, though the receiver acts on only three.
            IntentFilter intentFilter = new IntentFilter(Radio25436_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            intentFilter.addAction(Radio25436_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(Radio25436_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            intentFilter.addAction(Radio25436_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            intentFilter.addAction(Radio25436_PlaylistManager.BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistReceiver, intentFilter);
        }
    }

    /**
     * The playlist is saved only when the manager is neither saving nor expanding.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Only expandable playlists are saved, and never while the manager is still saving or
        // expanding.
        if (playlistExpandable && playlist != null) {
            if (!Radio25436_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Unbinding also covers a bind that never connected, since bindPending stays set until
        // here.
        if (serviceBound || bindPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropped so setTitleText looks the view up again.
        trackTitleView = null;
    }

    /**
     * Cancels a running metadata lookup, so its callback does not post to a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        // Dropping the service reference makes later null checks skip any service calls.
        audioService = null;
    }

    /**
     * Id 2 is the track info dialog and id 3 is the progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // Kept in a field so onPrepareDialog can fill the same view on each show.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK and on cancel keeps a later
                                // onPrepareDialog from refilling a closed dialog.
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
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, because the lookup reports no progress.
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            // The dialog is dropped rather than kept, so the next request creates
                            // it again.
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

    /**
     * Id 2 fills the track info, each section hidden when empty. Id 3 starts the lookup of the
     * pending item through the helpers.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // The title falls back to the no-title string when empty or null.
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleView.setText(trackInfoTitle);
                } else {
                    titleView.setText(getString(R.string.track_has_no_title));
                }
                showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                // Posted so the scroll happens after the new text is laid out.
                scrollView.post(new Runnable() {

                    @Override
                    public final void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        } else if (id == 3) {
            // Without a pending item, the error runnable is posted instead.
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                // Live items go to the stream's statistics; other items are read for tag data.
                if (item.type.isLive()) {
                    // Ask the stream server for its status, unless this url already failed
                    if (isNewUrl(item.url)) {
                        MetadataTask task = new MetadataTask(new Radio25436_LoadListener(this, item));
                        // The task is stored before execute, so the cancel listener and onDestroy
                        // can reach it.
                        metadataTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        // A url that already failed skips the network and shows the title with no
                        // statistics.
                        checkForPlaylist(item, StreamStats.empty());
                    }
                } else {
                    // Read the track's own metadata from the asset or url
                    TrackInfoCallback callback = new Radio25436_TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        metadataTask = task;
                        try {
                            // Opens the asset at folder plus "/" plus url; for example, folder
                            // "radio" and url "a.mp3" give "radio/a.mp3".
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(playlist.folder + "/" + item.url)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // When the asset cannot be opened, the lookup state is cleared and a
                            // runnable built with this activity and the item is posted.
                            metadataTask = null;
                            pendingItem = null;
                            handler.post(new Radio25436_ShowTrackInfoRunnable(this, item));
                        }
                    } else {
                        UrlMetadataTask task = new UrlMetadataTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else {
                handler.post(new Radio25436_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Shows a section's heading, line and text with the value, or hides all three when it is empty.
     */
    private void showSection(int heading, int line, int text, String value) {
        // A null or empty value hides the heading, the line and the text together.
        int visibility = (value != null && value.length() > 0) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(heading).setVisibility(visibility);
        trackInfoView.findViewById(line).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(text);
        // The text is set even when hidden, so no earlier value lingers.
        textView.setText(value);
        textView.setVisibility(visibility);
    }

    /**
     * A null url is never new. Any other url is new unless it equals lastBadHtml.
     */
    private boolean isNewUrl(String url) {
        // For example, while lastBadHtml is null, every non-null url counts as new.
        return url != null && !url.equals(lastBadHtml);
    }
}
