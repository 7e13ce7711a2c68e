/*
 * Shows a radio playlist in a list with play, pause and stop controls, driving playback through a
 * bound AudioService and downloads through a bound AudioCacheService. The list is either built
 * straight from resource arrays or obtained from Radio25440_PlaylistManager, which loads a saved
 * JSON file or expands the list and answers with broadcasts; each answer replaces the playlist
 * field, is synced into the audio service and refreshes the adapter. Most playback reactions first
 * check isPlayingPlaylist, so broadcasts about another playlist leave this screen alone. onStart
 * binds the service and registers the three receivers, and onStop saves, unbinds and unregisters
 * them. Ringtone, notification and alarm actions pass through a write-settings check and a
 * storage-permission request, with the pending request code and track position kept in fields
 * between callbacks.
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
import android.media.MediaMetadataRetriever;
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

import com.mivorio.dev137436.app217465.AudioService.PlaybackState;
import com.mivorio.dev137436.app217465.Playlist.AdvanceReason;
import com.mivorio.dev137436.app217465.Playlist.RepeatMode;
import com.mivorio.dev137436.app217465.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so onClick, onItemClick, onCreateContextMenu and
 * onContextItemSelected all act on the same playlist field.
 */
public class Radio25440 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    // Notifies us of the results of attempted ringtone settings
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Registered in onStart for exactly these two actions and unregistered in onStop.
            if ("com.mivorio.dev137436.app217465.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev137436.app217465.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Registered in onStart for the state, position, now-playing text, track and error broadcasts
     * of the audio service and unregistered in onStop, so it only runs between those two calls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Don't react to broadcasts from an audio service if we're not playing this playlist
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev137436.app217465.broadcast.STATE_CHANGED".equals(action)) {
                PlaybackState newState;
                String stateName = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app217465.extra.PLAYER_TYPE", 0);
                // The state extra must hold the exact name of a PlaybackState constant;
                // Enum.valueOf throws on a missing or unknown name, so the sender and this enum
                // have to stay in step.
                newState = PlaybackState.valueOf(stateName);
                switch (newState) {
                    case Playing:
                        // updatePlaybackUi reads the position from the service and schedules
                        // progressUpdater; the blinker is stopped and the time forced visible
                        // because a pause may have left it hidden mid-blink.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker!=null && currentTimeView!=null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // While paused the elapsed time blinks; a later Playing, Stopped or
                        // Preparing state, or onStop, stops the blink and makes the time visible
                        // again.
                        updatePlayPauseButtons(false);
                        if (blinker!=null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here before being reset
                        // to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker!=null && currentTimeView!=null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // statusText mirrors the last text passed to setTrackTitle; the title is
                        // blanked on stop unless it already reads no_track, so that message stays
                        // on screen.
                        if (statusText != null &&
                                statusText.equals(getString(R.string.no_track)) != true) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // The title comes from the service as soon as preparing starts and the
                        // pause button shows before audio begins; position and time restart at
                        // zero for the new track.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker!=null && currentTimeView!=null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, so views bound from the playlist pick up
                // the new state of the current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app217465.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra, 0 when absent, is in the units TimeFormatter.format takes;
                // when onStop has cleared the seek bar only the time text is updated.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app217465.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app217465.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev137436.app217465.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no_track string. Otherwise, when the service
                // is stopped and the title doesn't already read no_track, the text is blanked: a
                // stopped service reporting a station name while the title shows that name leaves
                // an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == PlaybackState.Stopped &&
                        statusText != null &&
                        statusText.equals(getString(R.string.no_track)) != true) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev137436.app217465.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev137436.app217465.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged; otherwise the error text takes the
                // title line and, through setTrackTitle, is also kept in statusText and saved with
                // the instance state.
                String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Notifies us of the results of attempted playlist operations
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Answers a LOAD request sent by loadPlaylist; the loaded list is read from the
            // manager's static getCurrentPlaylist rather than from the intent.
            if ("com.mivorio.dev137436.app217465.Radio25440.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced: true when the service
                // has no playlist or holds the same one, false with no service. Because it is
                // false whenever audioService is null, the setPlaylist call further down only runs
                // with a service.
                boolean playingThisPlaylist = true;
                if (audioService == null) {
                    playingThisPlaylist = false;
                } else {
                    Playlist activePlaylist = audioService.getPlaylist();
                    playingThisPlaylist = activePlaylist == null || activePlaylist.isSameAs(playlist);
                }
                // A loaded playlist keeps the current repeat mode and takes the activity's shuffle
                // mode, whatever was stored with it.
                RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio25440_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing first moves the new list's current index onto the track the service
                    // is on, the adapter then shows that list, and savePlaylistFile hands the same
                    // instance to the manager to store.
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    savePlaylistFile();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // If the service is paused on this playlist, blinking of the time restarts, as
                    // in onServiceConnected.
                    if (audioService != null &&
                            isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app217465.Radio25440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is expanded from the resource arrays
                // instead, which also starts the refresh spinner.
                reloadPlaylist();
            } else if ("com.mivorio.dev137436.app217465.Radio25440.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED except that nothing is saved here, since
                // reloadPlaylist asks the manager to save after expanding, and the spinner stops
                // even when no list came back.
                boolean playingThisPlaylist = true;
                if (audioService == null) {
                    playingThisPlaylist = false;
                } else {
                    Playlist activePlaylist = audioService.getPlaylist();
                    playingThisPlaylist = activePlaylist == null || activePlaylist.isSameAs(playlist);
                }
                RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio25440_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    refreshTrackList();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev137436.app217465.Radio25440.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // This lets us know if an attempted playlist save was successful
            } else if ("com.mivorio.dev137436.app217465.Radio25440.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This lets us know if an attempted playlist operation failed
                String statusString = intent.getStringExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.STATUS");
                // Only ERROR_EXPANDING gets a reaction, stopping the spinner started by
                // reloadPlaylist; the status name must match a PlaylistStatus constant or valueOf
                // throws.
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's record for each playlist track with
     * files on disk and with what the audio service is playing; host must be set before execute,
     * and the Boolean result says whether any record changed. onStop cancels it through cacheTask,
     * and both loops check isCancelled once per track.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio25440 host;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (host.playlist != null && host.cacheService != null) {
                // Both settings are read once per run from CacheSettings, so a change takes effect
                // on the next run.
                boolean keepCachedFiles = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isDownloadEnabled();
                if (host.audioService != null) {
                    // When the service is on another playlist the comparison item is
                    // AudioItem.empty(); isPlayingItem is only used together with
                    // isPlayingPlaylist, so in that case no track is treated as playing.
                    boolean isPlayingPlaylist = host.playlist.isSameAs(host.audioService.getPlaylist());
                    AudioItem playingItem = isPlayingPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int nTracks = host.playlist.size();
                    for (int i = 0; i < nTracks && !isCancelled(); ++i) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.url;
                        boolean isPlayingItem = item.isSameAs(playingItem);
                        if (host.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = host.cacheService.getCacheItem(uri);
                            // A record marked downloaded is cleared unless caching is enabled and
                            // its file still exists; with caching enabled and the file deleted
                            // from storage, downloaded becomes false and changed makes the rows
                            // redraw.
                            if (cacheItem.downloaded && !(keepCachedFiles && host.cachedFileExists(uri))) {
                                host.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                            CacheItem.CacheState cacheItemState = cacheItem.state;
                            // With downloads enabled, queued tracks are restarted, but only
                            // downloadable, non-live ones, and without auto-play.
                            if (resumeQueued && cacheItemState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLive()) {
                                    host.cacheService.startDownload(item.url, false, false);
                                }
                            } else if ((cacheItemState == CacheItem.CacheState.PLAYING ||
                                    cacheItemState == CacheItem.CacheState.STREAMING) &&
                                    (!isPlayingPlaylist || !isPlayingItem)) {
                                host.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The track the service is on gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; in any other service state its record is left as
                        // set above.
                        if (isPlayingPlaylist && isPlayingItem) {
                            if (host.audioService.isPlaying()) {
                                if (host.audioService.isStreaming()) {
                                    host.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    host.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (host.audioService.isPaused()) {
                                host.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no audio service bound only the downloaded flags are checked.
                    int nTracks = host.playlist.size();
                    for (int i = 0; i < nTracks && !isCancelled(); ++i) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.url;
                        if (host.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = host.cacheService.getCacheItem(uri);
                            if (cacheItem.downloaded && !(keepCachedFiles && host.cachedFileExists(uri))) {
                                host.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else if (host.playlist != null) {
                AudioCacheService service = host.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, so the adapter is touched only here, and only
            // when a record changed and the task wasn't cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue() && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Connection for AudioService; binding is requested in onStart and in playTrackAt and released
     * in onStop.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder whose serviceRef leads to the service instance;
            // any other binder type fails this cast.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Broadcasts that came before binding were dropped by isPlayingPlaylist, which is
            // false without a service, so the UI catches up with the service's state here.
            updatePlaybackUi();

            if (audioService != null &&
                    Radio25440.this.isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Three cases: a service with no playlist or an empty one gets this list without
            // auto-play; a service already on the same playlist is adopted, so activity, adapter
            // and service share one instance and one current index; a service on a different
            // playlist is left as it is.
            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(activePlaylist)) {
                    playlist = activePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(activePlaylist);
                    }
                }
                // A deferred first play starts track 0 once a service exists, and the flag is
                // cleared so it happens once.
                if (pendingPlaylistSync) {
                    playTrackAt(0);
                    pendingPlaylistSync = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Radio25440.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // switchCache selects the cache file named for this activity on the shared cache
            // service.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            cacheService.switchCache("Radio25440_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cached state is dropped together with the connection.
            cacheState = null;
        }
    };

    /**
     * Ids for showDialog: TRACK_INFO_DIALOG shows the gathered details and GET_TRACK_INFO_DIALOG
     * shows progress while they are fetched.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;
    /**
     * Request code for the system write-settings screen; its answer arrives in onActivityResult,
     * while the permission codes below arrive in onRequestPermissionsResult.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Storage-permission request codes, one per sound type; onRequestPermissionsResult and
     * ensureStoragePermission map each back to a RingtoneManager type.
     */
    private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_ALARM_SOUND = 3;

    /**
     * Group ids for context menu entries; each entry's item id is the track position, so
     * onContextItemSelected reads the action from the group and the track from the item id.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_CACHE = 11;
    private static final int CONTEXT_MENU_GROUP_QUEUE = 12;
    private static final int CONTEXT_MENU_GROUP_DEFAULT_ACTION = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_NOW = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_DISLIKE = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    /**
     * Asked by isParentReachable whether the parent screen can be reached.
     */
    private static ActivityNavigator themeHelper = new ActivityNavigator();
    private static boolean firstRun = true;

    /**
     * Rotation read in onCreate; stays -1 when no display is found.
     */
    private int displayRotation = -1;
    private boolean retainingInstance; // Are we just saving the state of a config change or really destroying the activity?
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem; // The "refresh" menu item is converted to a progress spinner
    private boolean refreshAnimating; // Start the spinner once the menu item exists?
    private boolean needRefreshAction; // Do we need a "refresh" menu item?

    /**
     * These fields survive recreation through onSaveInstanceState and onCreate; showingTrackInfo
     * is true while the info dialog is open and is cleared by its OK button and by cancelling it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * pendingTrackItem is the track whose info is being fetched; onPrepareDialog starts the lookup
     * for it and showTrackInfo clears it. trackInfoTask is the running lookup, cancelled from the
     * progress dialog and in onDestroy.
     */
    AudioItem pendingTrackItem;
    Cancellable trackInfoTask;
    /**
     * Compared by isNewBadHtml against a track URL, and saved and restored under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * The list shown by the adapter; replaced by playlist manager broadcasts, and by the service's
     * own instance when both hold the same playlist.
     */
    private Playlist playlist;
    /**
     * When true, the next service connection or refreshTrackList starts track 0; onCreate resets
     * it to false.
     */
    private boolean pendingPlaylistSync;
    /**
     * Decided from the resource arrays by Playlist.isExpandable; it chooses between manager
     * loading and direct building, and gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable; // Can the playlist manager expand this playlist?

    /**
     * pendingRequestCode and pendingRingtoneType carry one sound request across permission dialogs
     * and the settings screen; -1 in either means none. pendingRingtoneType holds the list
     * position of the chosen track, not a RingtoneManager type.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Replaced on each onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Replaced by applyThemeColor when a colour is passed in or the toolbar theme resolves.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * -1 means unset; onCreate fills it with the default theme colour, whose name the share text
     * uses when there is nothing else to say.
     */
    int themeColor = -1;
    private int toolbarColor;
    /**
     * serviceBindRequested is set as soon as bindService is called, before the connection arrives,
     * so onStart doesn't bind twice and onStop unbinds even when onServiceConnected hasn't run
     * yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound;
    /**
     * These flags decide which context menu entries appear and whether their actions run; all
     * start false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareVisible = false;
    /**
     * Flipped by blinker on each run to alternate the time's visibility.
     */
    private boolean blinkVisible = false;
    private CacheItem.CacheState cacheState;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Views cached on first lookup; onStop clears seekBar and trackTitleView so they are looked up
     * again on the next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private ImageButton stopButton;
    private CacheSyncTask cacheTask;
    // Blinks the elapsed time while paused
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible == true) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Returns from the system write-settings screen: if writing is now allowed and a sound request
     * is pending, it continues with the storage permission step; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_MANAGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        ensureStoragePermission(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views are set up before the restored state and the playlist, since refreshTrackList
        // needs recyclerView and the choice of how to load needs the restored flags.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio25440_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated root's own id instead of giving it the stub's id.
            stub.setInflatedId(ViewStub.NO_ID);
            // If inflation produced no view, the stub is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is found once and shares this activity as click listener; onClick tells them
        // apart by view id.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that item changes don't change the list's own size,
        // so it can skip relayout of the parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = ThemeColors.getDefaultColor(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup or an open info dialog counts as getting track info; either makes
            // an expandable list load below with a maximum age of 0.
            gettingTrackInfo = (pendingTrackItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title is shown again at once, before any service connection.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // refreshAnimating remembers a spinner requested before the menu existed;
            // onCreateOptionsMenu starts it once the refresh item is there.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlaylistSync = false;

        // If the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the list. Expandability is recomputed only on a fresh start, because a
        // restored state carries it, and the spinner resumes only for an expansion.
        if (Radio25440_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio25440_track_types,
                        R.array.Radio25440_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio25440_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio25440_track_types,
                    R.array.Radio25440_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Allow a day between full playlist reloads
                long cacheLifetimeMsecs = showingTrackInfo | gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(cacheLifetimeMsecs); // Load saved version, but expand if it's missing/stale
            } else {
                // A non-expandable list is built here from the files, titles, descriptions and
                // types arrays with the saved shuffle mode and repeat OFF, and shown at once
                // without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same id as reloadPlaylist gives its builder.
                builder.id = "Radio25440/radio_playlist_217465_137436_25440";
                Playlist.PlaylistBuilder loadedBuilder = builder.fromResources(this, R.array.Radio25440_track_files,
                        R.array.Radio25440_track_titles,
                        R.array.Radio25440_track_descriptions,
                        R.array.Radio25440_track_types);
                loadedBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                loadedBuilder.shuffleMode = getPlaylistMode();
                loadedBuilder.repeatMode = RepeatMode.OFF;
                loadedBuilder.className = getClass().getName();
                playlist = loadedBuilder.build();
                refreshTrackList();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load an ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor derive the accent from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Each dialog is created once per id and reused until removeDialog; onPrepareDialog fills it
     * every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;

        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // fields and its scroll view.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int i) {
                                // Both closing paths clear showingTrackInfo so the dialog isn't
                                // reopened after recreation.
                                Radio25440.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Radio25440.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case GET_TRACK_INFO_DIALOG:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog, so the next
                        // showDialog builds a fresh one and onPrepareDialog starts a new lookup.
                        if (Radio25440.this.trackInfoTask != null) {
                            Radio25440.this.trackInfoTask.cancel(true);
                            Radio25440.this.trackInfoTask = null;
                            Radio25440.this.pendingTrackItem = null;
                            Radio25440.this.removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                result = pd;
                break;

            default:
                result = super.onCreateDialog(id);
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is kept and forced onto the action bar only when shareVisible; the
        // refresh item exists only when needRefreshAction, and a spinner requested before the menu
        // was built starts now.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling the lookup keeps it from calling back into a destroyed activity; dropping
        // audioService makes later callbacks see no service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.share:
            {
                // With a current service track the text is the formatted now-playing title plus,
                // for a remote item, a space and its URL; otherwise the playlist's current item
                // goes through describeNowPlaying; if still empty, a listening_to line names the
                // theme colour.
                String toShare = "";
                if (audioService != null && audioService.hasCurrentTrack() == true) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        toShare = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (toShare.length() > 0) {
                            toShare += " ";
                        }
                        toShare += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    toShare = describeNowPlaying(currentItem);
                }
                if (toShare.length() == 0) {
                    toShare = getString(R.string.listening_to, ThemeColors.getColorName(this, themeColor));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, toShare);
                startActivity(sendIntent);
                result = true;
            }
            break;

            case R.id.stop:
                // Stop goes through startService with the service's stop action, the same way the
                // stop button does.
                if (audioService != null) {
                    Intent serviceIntent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                result = true;
            break;
            case R.id.refresh:
                // Refresh saves the scroll position first, then asks the manager to expand the
                // list again.
                savePlaybackState();
                reloadPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
            break;

            case R.id.shuffle_mode_on:
                // Shuffle items leave result false, so super also receives them.
                setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.goto_current_track:
                // This item only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
        }

        if (result != true) {
            // Any item not handled above goes to super.
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Scroll position and playlist state are saved on every pause, and retainingInstance is
        // reset; onRetainCustomNonConfigurationInstance sets it again when a configuration change
        // follows.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // Each section shows its heading, divider line and text when its value is non-empty
            // and hides all three when it is empty; an empty title shows track_has_no_title
            // instead.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll offset is applied in a posted runnable so it runs after
                            // the dialog's views are laid out; trackInfoScrollY is the restored
                            // value, or 0 after a fresh lookup.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, Radio25440.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GET_TRACK_INFO_DIALOG) {
            // Starts the lookup for pendingTrackItem. Live items get stream stats through
            // MetadataTask; other items are read by AssetMetadataTask from an asset file
            // descriptor or by UrlMetadataTask from the URL, both reporting to
            // Radio25440TrackInfoCallback.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isNewBadHtml(item.url)) {
                        pendingTrackItem = item;
                        final Radio25440LoadListener resultReceiver = new Radio25440LoadListener(this, item);
                        MetadataTask task = new MetadataTask(resultReceiver);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        // A live URL equal to lastBadHtml skips the stats request and shows the
                        // info with empty stats.
                        showTrackInfo(item, StreamStats.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    final Radio25440TrackInfoCallback mediaReceiver = new Radio25440TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(mediaReceiver);
                        trackInfoTask = task;
                        try {
                            // Asset paths are relative to the playlist folder when one is set;
                            // folder "audio" and url "a.mp3" open the asset "audio/a.mp3".
                            String transformedPath = item.url;
                            String dataDir = playlist != null ? playlist.folder : null;
                            if (dataDir != null && dataDir.equals("") == false) {
                                transformedPath = dataDir + "/" + transformedPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(transformedPath);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // An unreadable asset ends the lookup: task and pending item are
                            // cleared and Radio25440ShowInfoTask is posted for the item.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Radio25440ShowInfoTask(this, item));
                            }
                        }
                    } else {
                        UrlMetadataTask task = new UrlMetadataTask(mediaReceiver);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else if (handler != null) {
                // With no pending track, for example after recreation lost it, the progress dialog
                // is removed and a toast is shown.
                handler.post(new Radio25440ToastTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Request codes map to RingtoneManager types and the track comes from pendingRingtoneType
        // saved by ensureStoragePermission; a denial or empty result applies nothing.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSIONS_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending fields are cleared after every result, including codes passed to super.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Rebuild the playlist if it needed expansion when we started
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio25440_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000); // Load saved version, but expand if it's missing/stale
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called during a configuration change after onPause has reset the flag, so the flag reads
        // true while the activity is being recreated.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Keys match those read in onCreate; the scroll offset is read from the live dialog only
        // while it is shown.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The play mode preference is read again on each start.
        playerType = PodcastPreferences.getPlayMode(this);

        // Binding uses the START action with PLAYER_TYPE 3 and BIND_AUTO_CREATE, which creates the
        // service if needed; serviceBindRequested blocks a second bind before the connection
        // arrives.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent =
                    new Intent("com.mivorio.dev137436.app217465.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev137436.app217465.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receivers for messages from the audio, ringtone and playlist services
        if (audioReceiver == null) {
            // Each receiver is created and registered only while its field is null; onStop
            // unregisters and nulls them, so every start registers a fresh set.
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev137436.app217465.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app217465.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app217465.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app217465.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app217465.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev137436.app217465.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev137436.app217465.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev137436.app217465.Radio25440.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev137436.app217465.Radio25440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev137436.app217465.Radio25440.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev137436.app217465.Radio25440.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev137436.app217465.Radio25440.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Button states are set from the service when it is already bound, such as on a restart
        // without recreation.
        updatePlaybackUi(); // Update the button states
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager reports it is saving or
        // expanding.
        if (playlistExpandable && !Radio25440_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheTask != null) {
            // Cancelling makes the cache task stop its loop at the next track and skip the adapter
            // refresh.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        if (serviceBound || serviceBindRequested) {
            // Unbinding also covers a bind still pending; both flags reset so the next onStart
            // binds again.
            unbindService(serviceConnection);

            serviceBound = false;
            serviceBindRequested = false;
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

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // -1 means no primary colour; the controls bar background only changes for a real colour,
        // while the accent is applied either way.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View v) {
        Intent serviceIntent;

        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and starts it at the playlist's
                    // current index, or 0 with no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    serviceIntent =
                            new Intent(audioService.getPlayAction(),
                                    null, this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev137436.app217465.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev137436.app217465.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist, prev and next go to the service; otherwise
                // only the local current index moves and rows redraw, with nothing played.
                if ( isPlayingPlaylist() == true) {
                    serviceIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist() == true) {
                    serviceIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE based on
                // getPlaylistMode, with a toast naming the new mode.
                if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; a null playlist or
                // mode counts as OFF, so the first tap sets ONE_TRACK.
                RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        // The item id is the track position given in onCreateContextMenu, and the group id
        // picks the action. -1 means no track, and super handles it.
        int pos = item.getItemId();
        if (pos != -1) {
            // The group ID tells us what the user selected
            switch (item.getGroupId()) {
                case CONTEXT_MENU_GROUP_PLAY:
                    // Plays the chosen track and switches the service to this playlist.
                    playTrackAt(pos);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_MENU_GROUP_PLAY_NOW:
                    // Same as PLAY.
                    playTrackAt(pos);
                    getEventName();
                    getActivityTitleForAnalytics();

                    break;

                case CONTEXT_MENU_GROUP_PAUSE:
                    // Pause and stop act only when the service is on this playlist and pos is its
                    // current track; auto-play is switched off first.
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) == true &&
                            playlist.isCurrentIndex(pos)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent =
                                new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case CONTEXT_MENU_GROUP_STOP:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) == true &&
                            playlist.isCurrentIndex(pos)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent =
                                new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case CONTEXT_MENU_GROUP_DISLIKE:
                    // Dislike resets the playback position when pos is the service's current track
                    // and sets the cached progress of that track's URL to 0; rows redraw when
                    // either happened.
                    if (audioService != null && playlist != null) {
                        boolean stopped = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) == true &&
                                playlist.isCurrentIndex(pos)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                String uri = playlist.getUrl(pos);
                                cacheService.setProgress(uri, 0);
                            }
                            stopped = true;
                        } else if (cacheService != null){
                            String uri = playlist.getUrl(pos);
                            cacheService.setProgress(uri, 0);
                            stopped = true;
                        }
                        if (stopped == true) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(pos);
                        if (track != null) {
                            track.type.isLive();
                            // Opening the progress dialog runs onPrepareDialog, which starts the
                            // lookup for pendingTrackItem.
                            pendingTrackItem = track;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled == true) {
                        // Sound actions need write-settings access first;
                        // requestWriteSettingsPermission opens the system screen and
                        // onActivityResult resumes with ensureStoragePermission.
                        if (canWriteSettings()) {
                            ensureStoragePermission(PERMISSIONS_REQUEST_RINGTONE, pos);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_RINGTONE, pos);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled == true) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, pos);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, pos);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_ALARM_SOUND:
                    if (alarmEnabled == true) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(PERMISSIONS_REQUEST_ALARM_SOUND, pos);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_ALARM_SOUND, pos);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_CACHE:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        // Cache and queue both accept only downloadable, non-live tracks; cache
                        // asks for auto-play and queue doesn't. With the cache service bound the
                        // call is direct; otherwise an intent to AudioCacheService carries the URL
                        // and the flag.
                        if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLive() == false) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.url, false, true);
                            } else {
                                Intent cacheIntent =
                                        new Intent("com.mivorio.dev137436.app217465.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.mivorio.dev137436.app217465.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

                case CONTEXT_MENU_GROUP_QUEUE:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLive() == false) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.url, false, false);
                            } else {
                                Intent cacheIntent =
                                        new Intent("com.mivorio.dev137436.app217465.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.mivorio.dev137436.app217465.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;

                case CONTEXT_MENU_GROUP_DELETE:
                    // Deletes the cached file of the track, directly when the cache service is
                    // bound and by a DELETE intent otherwise.
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null) {
                                cacheService.deleteFile(audioItem.url);
                            }
                        } else {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null) {
                                Intent cacheIntent =
                                        new Intent("com.mivorio.dev137436.app217465.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", audioItem.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_DEFAULT_ACTION:
                    // Cancels a running download, only while the cache service is bound.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_SHARE:
                    // Shares describeNowPlaying text for the chosen track, with a toast when there
                    // is no playlist or no item at pos.
                    if (shareEnabled == true) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null) {
                                String toShare = describeNowPlaying(audioItem);
                                if (toShare.length() == 0) {
                                    toShare = getString(R.string.listening_to, ThemeColors.getColorName(this, themeColor));
                                }
                                intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, toShare);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onItemClick(int pos) {
        // Negative positions are ignored; a tap plays the track.
        if (pos >= 0) {
            playTrackAt(pos);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int pos) {
        // Every entry added carries pos as its item id, which onContextItemSelected reads back;
        // the ringtone entry also needs hasPhoneService.
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled == true && hasPhoneService() == true) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled == true) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, pos, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled == true) {
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, pos, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled == true) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio25440_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "title (artist, album, year)" leaving out missing parts, appends the URL for remote
     * items and wraps it in the listening_to format. Title "Song", artist "A", year "Y" and no
     * album give "Song (A, Y)"; with no title only the URL, or an empty string, is used without
     * the bracket part.
     */
    private String describeNowPlaying(AudioItem item) {
        String description = "";
        if (item != null) {
            description = item.title;
            if (description == null || description.length() <= 0) {
                description = item.url;
                if (description != null && description.length() > 0) {
                    description = item.url;
                } else {
                    description = "";
                }
            } else {
                String artist = item.artist;
                String albumName = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + albumName;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += albumName;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.url;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    void showTrackInfo(final AudioItem item, final StreamStats stats) {
        // Clears the lookup state at once, then posts the dialog swap to the main thread: the
        // progress dialog is removed, the fields are filled, the scroll starts at the top and the
        // info dialog opens.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio25440.this.removeDialog(GET_TRACK_INFO_DIALOG);
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * The track-info helpers call these three as the lookup ends: the task, the dialog scroll and
     * the pending track are cleared as onPrepareDialog does.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
    }

    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void refreshTrackInfoLayout() {
        pendingTrackItem = null;
    }

    private void setTrackInfo(AudioItem item, StreamStats stats) {
        // Stats are compared by reference with StreamStats.empty(). With stats, the title gets the
        // stream's song title after a blank line, and the block lists status, current and unique
        // listeners, peak, maximum and bitrate, one per line.
        if (stats != null && stats != StreamStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(stats.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Is the uri not the one whose stats failed last time?
    private boolean isNewBadHtml(String uri) {
        // A null uri counts as not new.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String uri) {
        // True only with a bound cache service, a non-empty URI and an existing file at the path
        // the service gives for it.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service, copying the service's state onto it. If the service's
        // list neither matches the playlist field nor has the same identity as newPlaylist, the
        // method returns without changes.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item is the one playing; otherwise the
                    // playing item is searched in newPlaylist by item, then by URL. Service
                    // playing URL U at index 4, newPlaylist holding U at 2, gives index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs Settings.System.canWrite; on earlier versions
        // it is treated as allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            if (Settings.System.canWrite(this)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    private void ensureStoragePermission(int requestCode, int position) {
        // Records the request, then without storage permission either explains first when Android
        // asks for a rationale or requests directly, the answer arriving in
        // onRequestPermissionsResult. With permission granted, it applies the sound now and clears
        // the pending fields.
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case Dialog.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode, since this runs later from
                                // the dialog.
                                ActivityCompat.requestPermissions(
                                        Radio25440.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        };
                showConfirmDialog(getString(
                                R.string.file_save_permission_request),
                        clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(
                        this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            switch (requestCode) {
                case PERMISSIONS_REQUEST_RINGTONE:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSIONS_REQUEST_ALARM_SOUND:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int position) {
        // The system screen opens for this package only after the user agrees; declining or
        // cancelling drops the pending request.
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app217465"));
                                Radio25440.this.startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE means none.
        if (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }

        return false;
    }

    private String getSoundTypeName(int ringtoneType) {
        String soundTypeName;
        // Any type other than ringtone, notification or alarm throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return soundTypeName;
    }

    private static String getEventName() {
        // Gives "radio_event".
        String eventName =
                "Radio".toLowerCase() +
                "_event";
        return eventName;
    }

    private void loadPlaylist(long expiryMsecs) {
        // The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; expiryMsecs is passed
        // as MAX_AGE_MILLISECS for the saved file.
        Intent intent = new Intent(
                "com.mivorio.dev137436.app217465.Radio25440.PlaylistManager.action.LOAD",
                null, this, Radio25440_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", "Radio25440_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryMsecs);

        startService(intent);
    }

    private void reloadPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev137436.app217465.Radio25440.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio25440_PlaylistManager.class);
        // Seeds the manager's static current playlist with a list built only from id, modes and
        // class name, then sends the resource array ids to expand from; SAVE_AFTER_EXPANDING asks
        // for the result to be written to the same file.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio25440/radio_playlist_217465_137436_25440";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.className = getClass().getName();
        Radio25440_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio25440_track_files);
        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio25440_track_titles);
        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio25440_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio25440_track_types);
        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME",
                "Radio25440_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    private void savePlaylistFile() {
        Intent intent = new Intent(
                "com.mivorio.dev137436.app217465.Radio25440.PlaylistManager.action.SAVE",
                null, this, Radio25440_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", "Radio25440_playlist.json");
        // The list reaches the manager through its static setter, since the intent carries only
        // the file name.
        Radio25440_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshTrackList() {
        if (recyclerView != null) {
            PlaylistAdapter playlistAdapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            // The adapter is created once and later given the new list, keeping the same adapter
            // instance on the RecyclerView.
            if (playlistAdapter == null) {
                playlistAdapter = new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_radio25440);
                recyclerView.setAdapter(playlistAdapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                // Scrolls to the row saved by savePlaybackState, or 0 when none was saved.
                int listIndex = sharedPrefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingPlaylistSync &&
                    playlist != null &&
                    audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // A pending sync plays track 0 when the service is stopped, or paused on another
                // playlist; the flag clears either way.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && samePlaylist == false)) {
                    playTrackAt(0);
                }
                pendingPlaylistSync = false;
            }
        }
    }

    private ShuffleMode getPlaylistMode() {
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev137436.app217465.AudioActivity", Context.MODE_PRIVATE);
        String saved = sharedPrefs != null ? sharedPrefs.getString("PLAYLIST_MODE", null) : null;
        // Priority: saved PLAYLIST_MODE preference, then the playlist's mode, then the service's,
        // then SEQUENTIAL. A stored name that isn't a ShuffleMode constant makes valueOf throw.
        ShuffleMode mode = saved != null ? ShuffleMode.valueOf(saved) : null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void setShuffleMode(ShuffleMode mode, String toastText) {
        if (playlist != null) {
            // The mode goes to both the activity's and the service's playlist objects and to
            // preferences, which getPlaylistMode reads first; commit writes synchronously.
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev137436.app217465.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEdit = sharedPrefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("PLAYLIST_MODE", mode.name());
                prefsEdit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            // The service gets the mode through its own setter; the playlist keeps it too and it
            // is stored under REPEAT_MODE.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev137436.app217465.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEdit = sharedPrefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", mode.name());
                prefsEdit.commit();
            }
        }
        // Show the change
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused, so quick successive changes replace the text instead of queuing
            // new toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyThemeColor(int color) {
        // With -1 the accent is the contrast colour of the toolbar theme's primary; if no toolbar
        // theme resolves, the previous accent stays.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int accentColor = ThemeUtils.getPrimaryColor(this, toolbarTheme);
                accentColor = ThemeUtils.getContrastColor(accentColor);
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = color;
        }

        // tintColor mixes the accent with the toolbar primary; buttons, title and time below are
        // tinted with the accent itself.
        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int controlsColor = ThemeUtils.getPrimaryColor(this, toolbarTheme);
            tintColor = ThemeUtils.getTintColor(controlsColor, accentColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTimeText(String timeText) {
        // Looked up lazily because onCreate doesn't cache it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            // The index is set before the item is read, and nothing is sent when the adapter has
            // no item there. The service gets this playlist with auto-play off and a play intent
            // for the index.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent serviceIntent =
                        new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev137436.app217465.extra.TRACK_INDEX", trackIndex);
                startService(serviceIntent);
                // Clearing trackTitleView makes updatePlaybackUi take the title from the service;
                // an unbound service is bound with the same intent, otherwise the UI updates now.
                trackTitleView = null;
                if (serviceBound == false) {
                    serviceBindRequested = true;
                    bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText keeps the text even when no view exists yet.
        statusText = trackTitle; // Save for retained instance
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setAsRingtoneOrSound(int position, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist, a valid item, not live, and a
        // phone for ringtones; each failure shows its own toast, otherwise SetRingtoneService
        // receives the item, the playlist folder and the type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev137436.app217465.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.mivorio.dev137436.app217465.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev137436.app217465.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void startRefreshSpinner() {
        // If we can't animate the refresh button here, remember the fact and animate it when the
        // menu appears
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshSpinner() {
        // The flag is cleared even without a menu item, so a later onCreateOptionsMenu doesn't
        // start the spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    private void updatePlaybackUi() {
        // Acts only when the service is on this playlist. The title is taken from the service only
        // when no title view is cached; a -1 position shows "0:00"; while playing, progressUpdater
        // is scheduled after 1000 ms.
        if (audioService != null) {
            if (isPlayingPlaylist() == true) {
                // We're playing a track in the current playlist, so ask the service the state
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying() && currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * True when the service holds this playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            isPlaying = playlist.isSameAs(audioService.getPlaylist());
        }
        return isPlaying;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // When both buttons exist exactly one is visible: pause only while playing this playlist.
        boolean showPause = playing && isPlayingPlaylist() == true;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if ( showPause == true ) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if ( showPause == true ) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void savePlaybackState()
    {
        // Saves the first fully visible row, 0 when none is, and with a playlist its state name
        // and current index in the activity's private preferences; refreshTrackList reads
        // listIndex back.
        int oldListIndex;

        if (layoutManager != null) {
            oldListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (oldListIndex == RecyclerView.NO_POSITION) {
                oldListIndex = 0;
            }

            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor prefsEdit = sharedPrefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putInt("listIndex", oldListIndex);
                    if (playlist != null) {
                        prefsEdit.putString("playerState", playlist.state.name());
                        prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEdit.commit();
                }
            }
        }
    }

    /**
     * Updates seek bar and time from the service once and reposts itself after 1000 ms while the
     * service is playing, so it stops when playback stops; without a seek bar it posts on
     * currentTimeView.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying() == true) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying() == true) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Last title text; saved in instance state and compared against no_track.
     */
    private String statusText;
}
