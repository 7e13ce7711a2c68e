/*
 * Shows a fixed radio playlist in a RecyclerView with a play, pause and stop bar, and drives
 * playback by sending intents to a bound AudioService. The playlist is either built at once from
 * resource arrays or, when it is expandable, obtained from Radio25446_PlaylistManager: LOAD,
 * EXPAND and SAVE intents are started, and the manager answers by broadcast.
 * PlaylistManagerReceiver then adopts the manager's playlist and reconciles it with the service's.
 * onStart binds the service and registers three receivers, and onStop saves the playlist, unbinds
 * and unregisters them, so each registration is paired within the visible lifetime. The context
 * menu lets the user set a track as a system sound after the permission steps, share it, open a
 * track info dialog, or control cached downloads.
 */
package com.mivorio.dev137436.app217465;

import android.Manifest;
import android.annotation.TargetApi;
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

public class Radio25446 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    //========== Constants ==========
    private static final String PLAYLIST_FILENAME = "Radio25446_playlist.json";
    /**
     * Passed to AudioCacheService.switchCache as soon as cacheConnection reports the cache service
     * as connected.
     */
    private static final String CACHE_FILENAME = "Radio25446_cache.dat";

    //========== Constants (Dialogs) ==========
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    //========== Static Fields ==========

    private static MivorioActivity.ActivityNavigator appHelper = new MivorioActivity.ActivityNavigator();
    private static boolean autoSwitch = true;

    //========== Fields ==========
    int themeColor = -1; // -1 means not initialized
    private int toolbarColor;
    /**
     * Holds the last text passed to setTrackTitle, even when the view is missing.
     * onSaveInstanceState stores it, and AudioServiceReceiver compares it with the no_track string
     * to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Registered in onStart and unregistered in onStop, then set back to null so the next onStart
     * registers a fresh receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the binder in onServiceConnected. It is cleared only in onDestroy, so after
     * onServiceDisconnected or onStop it can still refer to the last connected service.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceStarted means bindService has
     * been called and the connection may still be pending. onStart checks both so it does not bind
     * twice, and onStop unbinds when either one is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * Set only by cacheConnection. While it is null, the download and delete menu actions fall
     * back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop so a running check cannot touch the list after the activity
     * stops.
     */
    private CacheCheckTask cacheCheckTask;

    private SetRingtoneReceiver setRingtoneReceiver;

    // Track info
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. It is captured in onSaveInstanceState,
     * restored by a posted scrollTo in onPrepareDialog, and reset to 0 whenever new info is filled
     * in.
     */
    int trackInfoScrollY;
    /**
     * These strings are what onPrepareDialog shows in the info dialog. They round-trip through the
     * saved state, so a recreated activity can redraw the dialog without fetching the data again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item the progress dialog is loading info for. It is parcelled under "GettingTrackInfo",
     * and when it is restored, onCreate forces a fresh playlist load with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running metadata lookup. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and showTrackInfo clears it once a result arrives.
     */
    Cancellable infoTask;
    /**
     * Read by isNewHtml: for a live item whose URL equals this value, onPrepareDialog skips the
     * metadata task and shows empty stats. Declaring it volatile makes a write from any thread
     * visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Set from Playlist.isExpandable. It decides whether the playlist goes through the manager,
     * whether onStop saves it, and whether onRestart reloads it. It is also kept in the saved
     * state.
     */
    private boolean playlistExpandable;
    /**
     * When this is true, refreshList or onServiceConnected starts track 0 and then clears it.
     * onCreate always resets it to false.
     */
    private boolean needRefreshOnResume;

    /**
     * Set while a non-configuration instance is being retained.
     */
    private boolean retainingInstance;

    /**
     * Taken from the layout in onCreate without a null check. playTrack, onClick and the receivers
     * all dereference it directly.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set in onCreateOptionsMenu only when needRefreshAction is true. While it is null,
     * startRefreshAnimation records the request in startProgressWhenReady instead of animating.
     */
    private MenuItem refreshMenuItem;

    /**
     * Start animating the refresh menu item once the options menu is created.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the options menu shows a refresh action.
     */
    private boolean needRefreshAction;

    /**
     * The Activity is showing a track info popup window.
     */
    boolean showingTrackInfo;
    /**
     * The activity's current playlist. Load and expand broadcasts replace the object, and so does
     * onServiceConnected when the service holds the same tracks, so the adapter must be given the
     * new instance each time through setPlaylist.
     */
    private Playlist playlist;
    private CacheHelper cacheAdapter;

    private SeekBar seekBar;

    private TextView timeCurrentView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and the list position waiting on a
     * permission step; -1 means nothing is pending. The type also serves as the permission request
     * code, and each dialog outcome or permission result resets both fields to -1.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;
    /**
     * Reloaded from PodcastPreferences each time onStart runs.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast is created lazily and reused, so a quick second message replaces the text on
     * screen instead of queueing another toast.
     */
    private Toast toast = null;

    /**
     * Starting colours for the control bar; applyThemeColor recomputes both.
     */
    private int textColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * These flags gate the ringtone, notification, alarm and share entries. onCreateContextMenu
     * and onContextItemSelected both check them, and they start as false.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuShown = false;

    /**
     * Flipped on each run of blinkTask, so successive runs alternate the time label between
     * VISIBLE and INVISIBLE.
     */
    private boolean autoSwitchFlag = false;

    /**
     * Built with the no-argument constructor when the activity is constructed, so it posts onto
     * the main thread's looper. Metadata callbacks use it to touch dialogs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Builds share text for a single item. An empty title falls back to the URL with no details.
     * Otherwise any non-empty artist, album and year are appended in brackets, separated by
     * commas, and remote items also get their URL. Example: title "Song", artist "A", year "1999",
     * no album, local item gives "Song (A, 1999)", which is then wrapped in the listening_to
     * string. A null item is wrapped as an empty string.
     */
    private String describeItem(AudioItem item) {
        String s = "";
        if (item != null) {
            s = item.title;
            if (s == null || s.length() <= 0) {
                s = item.url;
                if (s == null || s.length() <= 0)
                    s = "";
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The brackets are added only when at least one detail exists, and the order is
                // always artist, album, year with ", " between the parts present.
                if (hasArtist || hasAlbum || hasYear) {
                    s += " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum)
                            s += ", " + album;
                        if (hasYear)
                            s += ", " + year;
                    } else if (hasAlbum) {
                        s += album;
                        if (hasYear)
                            s += ", " + year;
                    } else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                }
                // Remote items also carry their URL, separated by one space when text precedes it.
                if (item.isRemote()) {
                    if (s.length() > 0)
                        s += " ";
                    s += item.url;
                }
            }
        }

        return getString(R.string.listening_to, s);
    }

    /**
     * Records the pending request, then checks the storage permission. When it is granted, the
     * matching sound is set at once and the pending fields are cleared. When a rationale is due, a
     * dialog asks first; otherwise the system request is made directly. The type doubles as the
     * request code, so onRequestPermissionsResult can map the answer back. A granted type other
     * than 1 to 3 does nothing.
     */
    private void ensureWritePermission(final int type, final int index) {
        pendingRequestType = type;
        pendingRequestIndex = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type, 1 to 3, which
                                        // onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(Radio25446.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Reset pending file operation
                                        pendingRequestType = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Reset pending file operation
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps the request type to the RingtoneManager constant that setSystemSound and
            // soundTypeName expect.
            switch (type) {
                case 1:
                    setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Reset pending file operation
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the stored playlist if it is no older than
     * maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the not-loaded case falls back to refreshPlaylist. onCreate passes 0 while track info is
     * showing or pending, and 86400000 ms (24 hours) otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Context context = this;
        Intent loadIntent
                = new Intent("com.mivorio.dev137436.app217465.Radio25446.PlaylistManager.action.LOAD", null,
                context, Radio25446_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
    }

    /**
     * Callable from a metadata callback. It clears the task and pending item at once, then on the
     * main thread removes the progress dialog, fills the fields, resets the scroll offset and
     * shows the info dialog. removeDialog discards the progress dialog instead of only hiding it,
     * so the next showDialog builds it again.
     */
    void showTrackInfo(final AudioItem item, final StreamStats stats) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Fills the fields that onPrepareDialog reads. Artist, album and year are always cleared here,
     * so those rows are hidden in the dialog. Stats are used only when they are non-null and not
     * the very object returned by StreamStats.empty(), compared by identity.
     */
    private void fillTrackInfo(AudioItem item, StreamStats stats) {
        // The song title from the stream is placed below the item title with a blank line between
        // them. Example: item "Station" and song "Tune" give "Station", an empty line, then
        // "Tune".
        String lineSeparator = System.getProperty("line.separator");
        if (stats != null && stats != StreamStats.empty()) {
            if (stats.getSongTitle().length() > 0)
                trackInfoTitle = item.title + lineSeparator + lineSeparator
                        + stats.getSongTitle();
            else
                trackInfoTitle = item.title;
            // A non-zero online value picks the online string. Current and unique listeners, peak
            // listeners, maximum listeners and bitrate then follow, one line each.
            trackInfoShoutcast = (stats.online != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                            stats.currentListeners, stats.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners,
                            stats.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners,
                            stats.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate,
                            stats.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one click listener, which switches on the button id. Back or an outside
     * touch goes to cancelListener instead, so each exit path can clear the pending request.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. The playing flag counts only while the service is
     * playing this playlist, so playback of another playlist still shows the play button here.
     * Both buttons are looked up once and then cached.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is connected, the path is non-empty, and a file exists on
     * disk at the location the service maps that path to.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * False for null and for the value stored in lastBadHtml; any other string counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Show a timed message to the user.
     * 
     * @param message
     *            The message
     */
    private void showToast(final String message) {
        // Null or empty messages are ignored, so callers can pass an optional message without
        // checking it first.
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
     * Used on API 23 and above when Settings.System.canWrite is false. After a confirmation dialog
     * it opens the system's manage-write-settings screen for this package with request code 50.
     * onActivityResult then checks again and continues into ensureWritePermission, so the storage
     * permission is checked as a second step.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingRequestType = type;
        pendingRequestIndex = index;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI takes the settings screen straight to this app's
                                // own entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app217465"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Reset pending file operation
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Reset pending file operation
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
    }

    /**
     * Takes over the service's playlist state (current track and player state) for a newly
     * loaded playlist and hands the playlist to the service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Does nothing when either the service or the new playlist is missing. If the service's
        // playlist matches the activity's old one, only the player state is copied. If it matches
        // neither the old list nor the new one, the method returns without handing the new list
        // over. Otherwise the service's current track is located in the new list and made current
        // there. In every case that does not return, the service ends up holding newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The index is recomputed when the service's list has no current index, or its
                    // current entry is not the item the service reports. The search is first by
                    // item and then by URL. Example: service list index 4 is stale and the
                    // service's item sits at position 2 of the new list, so 2 is used.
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
                    // A failed search leaves -1, which is not a valid index, so the new list keeps
                    // its own current index.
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

    /**
     * Looks the view up lazily and silently does nothing when the layout has no time_current view.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * -1 means no explicit colour. The text colour is then the contrast of the toolbar theme's
     * primary colour, or the previous textColor when no toolbar theme resolves. tintColor is
     * derived from the theme base and the text colour. Only textColor is applied to the views
     * below.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            // No color
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, toolbarTheme));
            }
        } else {
            textColor = color;
        }

        tintColor = textColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int themeBaseColor = ThemeUtils.getPrimaryColor(this, toolbarTheme);
            tintColor = ThemeUtils.getTintColor(themeBaseColor, textColor);
        }

        // SRC_IN replaces the icon's colour while keeping its alpha, so the play, pause and stop
        // icons take on textColor.
        ImageView applyColorView = (ImageView) findViewById(R.id.play);
        if (applyColorView != null) {
            applyColorView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        applyColorView = (ImageView) findViewById(R.id.pause);
        if (applyColorView != null) {
            applyColorView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        applyColorView = (ImageView) findViewById(R.id.stop);
        if (applyColorView != null) {
            applyColorView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks the conditions in this order: external storage is mounted, a playlist exists, the
     * index is valid, the item is not live, and ringtones are allowed on this device. Each failure
     * shows a long toast and stops. Otherwise SetRingtoneService is started with the item, the
     * playlist folder and the RingtoneManager type, and it reports back by broadcast.
     */
    private void setSystemSound(final int index, final int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index))
                    audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        // Live stream is not supported
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName(type)),
                        Toast.LENGTH_LONG).show();
                        return;
                    } else if (!isPhoneNotAvailable()
                            && type == RingtoneManager.TYPE_RINGTONE) {
                        // Ringtone cannot be set if device is on Wi-Fi only
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Set ringtone via a background service.
                    Context context = this;
                    Intent ringtoneIntent
                            = new Intent(context, SetRingtoneService.class);
                    ringtoneIntent
                            .putExtra(
                                    "com.mivorio.dev137436.app217465.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                    ringtoneIntent
                            .putExtra(
                                    "com.mivorio.dev137436.app217465.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                    ringtoneIntent.putExtra(
                            "com.mivorio.dev137436.app217465.SetRingtoneService.RINGTONE_TYPE",
                            type);

                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings and throws IllegalArgumentException
     * for anything else. Every call site here passes one of those three constants.
     */
    private String soundTypeName(int type) {
        String s;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            s = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            s = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            s = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return s;
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still survives in the
     * saved state.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * Makes the position current, hands the playlist to the service with autoplay off, and sends a
     * play intent carrying TRACK_INDEX. Nothing happens unless the adapter has an item at that
     * position and the service is connected. If not yet bound, it binds with the same intent;
     * otherwise it updates progress at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playbackIntent
                    = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playbackIntent.putExtra("com.mivorio.dev137436.app217465.extra.TRACK_INDEX", position);
            startService(playbackIntent);
            // Dropping the cached view makes the next updateProgress call fetch the view again and
            // set the now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(playbackIntent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updateProgress();
            }
        }
    }

    /**
     * Always returns "radio_event"; the literal is lowercased before "_event" is appended.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Hands an empty playlist shell (id, load, shuffle and repeat modes, class name) to the
     * manager through its static slot, then sends EXPAND with the four resource array ids, the
     * file name and a save-after-expanding flag. The answer is PLAYLIST_EXPANDED or ERROR, and
     * both paths end the refresh animation started here.
     */
    private void refreshPlaylist() {
        Context context = getApplicationContext();
        Intent refreshIntent
                = new Intent("com.mivorio.dev137436.app217465.Radio25446.PlaylistManager.action.EXPAND", null,
                context, Radio25446_PlaylistManager.class);

        Playlist.PlaylistBuilder builder
                = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio25446/radio_playlist_217465_137436_25446";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlayMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();

        // Hand the playlist to the playlist manager before expanding it.
        Radio25446_PlaylistManager.setCurrentPlaylist(
                builder.build());

        refreshIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio25446_track_files);
        refreshIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio25446_track_titles);
        refreshIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio25446_track_descriptions);
        refreshIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio25446_track_types);
        refreshIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        refreshIntent.putExtra(
                "com.mivorio.dev137436.app217465.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(refreshIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call, with this activity as all three listeners, and
     * otherwise swaps in the current playlist. It then scrolls to the listIndex written by
     * savePosition. When needRefreshOnResume is set and the service is connected, it starts track
     * 0 and clears the flag.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this,
                    playlist, R.layout.audio_list_row_radio25446));

            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Restore the list index
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if (needRefreshOnResume && playlist != null && audioService != null) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so a stopped service alone is enough, while a paused
                // one qualifies only when it is paused on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist) {
                    playTrack(0);
                }
                needRefreshOnResume = false;
            }
        }
    }

    /**
     * Get the shuffle mode for a new playlist. The mode saved by setShuffleMode comes first.
     *
     * @return The shuffle mode.
     */
    private Playlist.ShuffleMode getPlayMode() {
        SharedPreferences settings = getSharedPreferences(
                "com.mivorio.dev137436.app217465.AudioActivity",
                Context.MODE_PRIVATE);
        String savedMode = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; // default
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row (0 when none is visible, since NO_POSITION is -1) to the
     * activity's own preferences, plus the player state name and current index. commit writes
     * synchronously before the method returns. It is called from onPause and before a manual
     * refresh.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            // Note: Activity.getPreferences, not Context.getSharedPreferences
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        String stateName = playlist.state.name();
                        editor.putString("playerState", stateName);
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * @return Whether the activity can change the system settings.
     */
    @TargetApi(23)
    private boolean canWriteSettings() {
        // Before API 23 no runtime grant exists for system settings, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true; // No runtime permission before M
        }
    }

    /**
     * Returns true when no TelephonyManager is available, or when the phone type is anything other
     * than PHONE_TYPE_NONE. It is false only on a device that reports no phone radio. The ringtone
     * context entry requires true.
     */
    private boolean isPhoneNotAvailable() {
        // Telephony is used to determine if Wi-Fi only
        // Ringtone cannot be set if device is on Wi-Fi only
        TelephonyManager telephonyManager
                = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Besides stopping the task, this forces the label back to VISIBLE so it cannot stay hidden
     * halfway through a blink. It is a no-op until the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expands the refresh item's action view. Before the options menu exists, the request is kept
     * in startProgressWhenReady instead; onCreateOptionsMenu replays it and onSaveInstanceState
     * preserves it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a menu built later does not restart an
     * animation that has already ended.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Zeroes the seek bar (looked up lazily) and sets the label to "0:00".
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Does nothing unless the service is playing this playlist. The title is refreshed only while
     * trackTitleView is not cached. A position of -1 is shown as "0:00". While playback runs,
     * progressUpdater is scheduled for 1000 ms later. The play and pause buttons are updated last.
     */
    private void updateProgress() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * Publishes the playlist through the manager's static slot before starting the SAVE intent,
     * since the intent carries only the file name. The PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylist() {
        Intent saveIntent
                = new Intent("com.mivorio.dev137436.app217465.Radio25446.PlaylistManager.action.SAVE", null,
                this, Radio25446_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Radio25446_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void startBlinking() {
        if (blinkTask != null)
            blinkTask.start();
    }

    /**
     * Compares with isSameAs instead of identity, so a different Playlist object with the same
     * tracks still counts as this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Each run flips the time label. INVISIBLE keeps the view's space, so the control bar does not
     * shift while blinking. It starts when playback is paused and stops on any other state.
     */
    private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
        @Override public void run() {
            if (timeCurrentView != null) {
                if (autoSwitchFlag) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                autoSwitchFlag = !autoSwitchFlag;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms for as long as the service reports that it is playing. With
     * a seek bar it moves the bar and updates the label; without one it updates only the label. A
     * position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        // Set timer to zero
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Monitors the service state and reassociates the service with the running
     * activity.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service through serviceRef, and the null checks below cover the
            // case where get() returns null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateProgress();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Re-join the background service if same tracks.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Change current playlist to the background service's
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A restart that was requested before the service connected runs now that the
                // service is available.
                if (needRefreshOnResume) {
                    playTrack(0);
                    needRefreshOnResume = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }

    };

    /**
     * Stores the cache service and points it at this activity's cache file. On an unexpected
     * disconnect it clears the bound flag and cacheAdapter.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the connection with the service has been
            // unexpectedly disconnected
            cacheServiceBound = false;
            cacheAdapter = null;
        }
    };

    /**
     * Negative positions are ignored, so a click on a row that no longer exists does nothing.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Play, pause and stop send intents to the service and do nothing while it is not connected.
     * Previous and next go to the service only when it is playing this playlist; otherwise they
     * move the local current index and redraw the list. The shuffle indicator toggles the mode,
     * and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        switch (view.getId()) {

        case R.id.play:
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playbackIntent
                        = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // Sends the playlist's current index, or 0 when there is no playlist. The index
                // can still be -1 when no track is current.
                playbackIntent.putExtra(
                        "com.mivorio.dev137436.app217465.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playbackIntent.putExtra(
                        "com.mivorio.dev137436.app217465.extra.PLAYER_TYPE",
                        3);
                startService(playbackIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
        case R.id.pause:
            if (audioService != null) {
                Intent playbackIntent
                        = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(playbackIntent);
            }
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent playbackIntent
                        = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(playbackIntent);
            }
            break;

        case R.id.prev:
            if (isPlayingThisPlaylist()) {
                Intent playbackIntent
                        = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(playbackIntent);
            } else if (playlist != null) {
                // With no service playback of this list, only the highlighted current item
                // changes, and the redraw makes that visible.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                     .show();
            }
            break;

        case R.id.next:
            if (isPlayingThisPlaylist()) {
                Intent playbackIntent
                        = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(playbackIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                     .show();
            }
            break;

        case R.id.indicator_shuffle:
            // getPlayMode reads the saved preference first, so the toggle flips the stored mode,
            // not only the in-memory one. Example: saved SEQUENTIAL switches to SHUFFLE and shows
            // the shuffle-on toast.
            if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;

        case R.id.indicator_repeat:
            // A missing playlist or a null repeat mode is treated as OFF, so the first tap always
            // selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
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

    /**
     * The item id is the row position and the group id is the action: 6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. onContextItemSelected decodes both. The ringtone entry also
     * requires isPhoneNotAvailable to return true.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE,
                         R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (isPhoneNotAvailable()) {
                    menu.add(1, position, Menu.NONE,
                             R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE,
                         R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE,
                         R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE,
                         R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio25446_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent activities are read from the activity_000_classes string array.
     */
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
        return appHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. Its resultCode is not used;
     * canWriteSettings is checked again instead. If the grant now holds and a request is pending,
     * the flow continues with the storage permission; otherwise the pending request is dropped.
     * super always receives the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                    ensureWritePermission(pendingRequestType, pendingRequestIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Groups 1 to 3 set system sounds, 4 shares, 6 shows track info, and 11 to 19 handle
     * downloads, playback, progress and cached files. Groups 1 to 4 report the item as handled
     * even when their feature flag is off, so the item never falls through to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // The item id holds the playlist position set in onCreateContextMenu. Items with
        // INVALID_POSITION go to the superclass.
        int position = item.getItemId();
        if (position != AdapterView.INVALID_POSITION) {
            switch (item.getGroupId()) {
            case 1: // Set ringtone
                if (ringtoneEnabled) {
                    // On API 23 and above, a system sound also needs permission to write settings.
                    // Without it, the request detours through the settings screen, and
                    // onActivityResult resumes with ensureWritePermission.
                    if (Build.VERSION.SDK_INT >= 23
                            && !canWriteSettings()) {
                        requestWriteSettingsPermission(1, position);
                    } else {
                        ensureWritePermission(1, position);
                    }
                }
                handled = true;
                break;
            case 2: // Set notification sound
                if (notificationEnabled) {
                    if (Build.VERSION.SDK_INT >= 23
                            && !canWriteSettings()) {
                        requestWriteSettingsPermission(2, position);
                    } else {
                        ensureWritePermission(2, position);
                    }
                }
                handled = true;
                break;
            case 3: // Set alarm sound
                if (alarmEnabled) {
                    if (Build.VERSION.SDK_INT >= 23
                            && !canWriteSettings()) {
                        requestWriteSettingsPermission(3, position);
                    } else {
                        ensureWritePermission(3, position);
                    }
                }
                handled = true;
                break;
            case 4: // Share
                if (shareEnabled) {
                    Intent send = null;
                    AudioItem audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Uses the same text as describeItem. Only an empty result falls back
                            // to a sentence naming the theme colour.
                            String body = describeItem(audioItem);
                            if (body.length() == 0) {
                                body = getString(R.string.listening_to,
                                        ThemeColors.getColorName(this, themeColor));
                            }

                            send = new Intent(Intent.ACTION_SEND);
                            send.setType("text/plain");
                            send.putExtra(Intent.EXTRA_TEXT, body);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (send != null) {
                        startActivity(send);
                    }
                }
                handled = true;
                break;
            case 6: // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.type.isLive()) {
                            // Only the pending item is recorded here. Showing the progress dialog
                            // runs onPrepareDialog, which picks the lookup task that matches the
                            // item's type.
                            pendingItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        } else {
                            pendingItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                }
                handled = true;
                break;
            // Only downloadable, non-live items qualify. A connected cache service is called
            // directly; otherwise AudioCacheService is started with a DOWNLOAD intent carrying the
            // URL and AUTOPLAY true.
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService
                                    .startDownload(
                                            audioItem.url,
                                            false,
                                            true);
                        } else {
                            Context context = getApplicationContext();
                            Intent downloadIntent
                                    = new Intent("com.mivorio.dev137436.app217465.AudioCache.action.DOWNLOAD", null,
                                    context, AudioCacheService.class);
                            downloadIntent
                                    .putExtra(
                                            "com.mivorio.dev137436.app217465.extra.FROM_URI",
                                            audioItem.url);
                            downloadIntent.putExtra(
                                    "com.mivorio.dev137436.app217465.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                handled = true;
                break;
            // Same as group 11, except that AUTOPLAY is false, so the file is only downloaded.
            case 12: // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService
                                    .startDownload(
                                            audioItem.url,
                                            false,
                                            false);
                        } else {
                            Context context = getApplicationContext();
                            Intent downloadIntent
                                    = new Intent("com.mivorio.dev137436.app217465.AudioCache.action.DOWNLOAD", null,
                                    context, AudioCacheService.class);
                            downloadIntent
                                    .putExtra(
                                            "com.mivorio.dev137436.app217465.extra.FROM_URI",
                                            audioItem.url);
                            downloadIntent.putExtra(
                                    "com.mivorio.dev137436.app217465.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                handled = true;
                break;
            // Cancelling works only through a connected cache service; no intent is sent
            // otherwise.
            case 13: // Cancel download
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService
                                    .cancelDownload(audioItem.url);
                        }
                    }
                }
                handled = true;
                break;
            case 14:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Pause and stop act only when the service is playing this playlist and the row is its
            // current track, so a menu opened on another row does not interrupt playback.
            case 16: // Pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent playbackIntent
                            = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(playbackIntent);
                }
                handled = true;
                break;
            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent playbackIntent
                            = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(playbackIntent);
                }
                handled = true;
                break;
            // For the current track of this playlist, both the service's position and the cache's
            // stored progress are reset. For any other row, only the stored progress is reset,
            // which needs the cache service. The list is redrawn only when something was reset.
            case 18: // Reset progress
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUrl(position),
                                    0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(
                                playlist.getUrl(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            // Deletes through a connected cache service, or otherwise by starting
            // AudioCacheService with a DELETE intent for the URL.
            case 19: // Delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService
                                    .deleteFile(audioItem.url);
                        } else {
                            Context context = getApplicationContext();
                            Intent deleteIntent
                                    = new Intent("com.mivorio.dev137436.app217465.AudioCache.action.DELETE", null,
                                    context, AudioCacheService.class);
                            deleteIntent
                                    .putExtra(
                                            "com.mivorio.dev137436.app217465.extra.FROM_URI",
                                            audioItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                handled = true;
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Inflates the control bar, wires the buttons and the list, and restores the dialog and menu
     * state. If the manager is idle, it either starts a load (expandable list) or builds the
     * playlist from resources at once. If the manager is busy, it only restores the refresh action
     * flags. It finishes with the volume stream, banner, rotation and theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio25446_activity_title);

        // Set up the playback bar
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated root keep the id from its own layout. onToolbarSwatchReady
            // later looks up R.id.music_controls on that view.
            controlStub.setInflatedId(View.NO_ID);
            View controlView = controlStub.inflate();
            if (controlView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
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

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeColors.getDefaultColor(this);
        }

        boolean hasTrackInfo = false;

        // The keys here must match those written in onSaveInstanceState, including "LastBad7Html"
        // as spelled; renaming one side alone loses the value.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled pending item means a lookup was running when the state was saved. Below,
            // this forces a fresh load with a maximum age of 0.
            hasTrackInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needRefreshOnResume = false;

        // Load the playlist, starting service on demand
        if (!Radio25446_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable
                    = Playlist.isExpandable(this,
                    R.array.Radio25446_track_types,
                    R.array.Radio25446_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: with no track info showing or pending, the maximum age is 86400000 ms
                // (24 hours), so a stored copy younger than that is reused; otherwise 0 is passed.
                loadPlaylist(
                        showingTrackInfo || hasTrackInfo ? 0
                                : 86400000L);
            } else {
                // Set up a new Playlist
                Playlist.PlaylistBuilder builder
                        = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio25446/radio_playlist_217465_137436_25446";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Radio25446_track_files,
                        R.array.Radio25446_track_titles,
                        R.array.Radio25446_track_descriptions,
                        R.array.Radio25446_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlayMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // Already loading and processing playlist
            if (savedInstanceState == null) {
                // The flags are recomputed only on a fresh start. After recreation, the values
                // restored above are kept.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio25446_track_types,
                        R.array.Radio25446_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the running operation is an expansion, the refresh animation resumes so it
            // matches the work in progress.
            if (Radio25446_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set up volume buttons to control audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);

        final WindowManager windowManager
                = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Theme
        applyThemeColor(-1);

    }

    /**
     * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog and
     * onSaveInstanceState, and both OK and cancel clear showingTrackInfo. The progress dialog is
     * indeterminate. Cancelling it cancels the lookup only if one is running, then removes the
     * dialog so it is rebuilt next time.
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
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
     * The share item is kept as an always-shown action only when shareMenuShown is set; otherwise
     * it is removed. The refresh item is kept only when needRefreshAction is set, and a deferred
     * refresh animation starts here once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a pending lookup and drops the service reference. Unbinding and unregistering the
     * receivers already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    /**
     * Share text comes from the service's now-playing text, unless it is empty or equals no_track,
     * plus the URL of a remote current item. Without a current service track it describes the
     * playlist's current item. With nothing at all it names the theme colour. Example: now playing
     * "X" with a remote item gives listening_to("X"), a space, then the URL.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String titleString = audioService.getNowPlayingText();
                    if (titleString != null
                            && titleString.length() > 0
                            && !titleString.equals(getString(
                            R.string.no_track))) {
                        shareText = getString(R.string.listening_to, titleString);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeColors.getColorName(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent playbackIntent
                            = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(playbackIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                savePosition();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // handled stays false for the two shuffle items, so super also receives them after the
            // mode changes.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat items count as handled only when a playlist exists; otherwise super gets
            // them.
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

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                     .show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Updates the activity's playlist and the service's playlist, which after adoption may be the
     * same object. The name is stored under PLAYLIST_MODE, which getPlayMode reads first. The menu
     * passes null, so those changes show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String str) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;
        SharedPreferences settings
                = getSharedPreferences(
                "com.mivorio.dev137436.app217465.AudioActivity",
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                settingsEditor.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * The service is told through setRepeatMode, the playlist field is set directly, and the name
     * is stored under REPEAT_MODE. A null or empty str means no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String str) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences settings
                = getSharedPreferences(
                   "com.mivorio.dev137436.app217465.AudioActivity",
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString("REPEAT_MODE", repeatMode.name());
                settingsEditor.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * The list position is saved every time the activity leaves the foreground. retainingInstance
     * is set in onRetainCustomNonConfigurationInstance and stays true until this next onPause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * The info dialog is filled only while showingTrackInfo is set and its view exists. Each
     * section hides its heading, divider and text together when its value is empty. The progress
     * dialog instead starts the lookup for pendingItem, so each time it is shown a new task
     * starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty or missing title shows the track_has_no_title string, so the title
                    // row is never blank.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                // This section shows the listener and bitrate text built by fillTrackInfo, and it
                // is hidden when no stats were available.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // Restore the scroll position once the text is laid out
                        final ScrollView scrollView
                                = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // trackInfoScrollY is read when the runnable runs, not when it
                                    // is posted, so the latest saved offset is used.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }

        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live items use MetadataTask on their URL, unless isNewHtml rejects the URL; then
                // the dialog is shown at once with StreamStats.empty(), which fillTrackInfo treats
                // as having no stats.
                if (item.type.isLive()) {
                    // Stream track info
                    if (isNewHtml(item.url)) {
                        pendingItem = item;
                        ItemLoadListener callback = new ItemLoadListener(this, item);
                        MetadataTask task = new MetadataTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item,
                                StreamStats.empty());
                    }

                } else {
                    // File track info
                    pendingItem = item;
                    ShowTrackInfoCallback callback = new ShowTrackInfoCallback(this, item);
                    // Asset items are opened through the AssetManager. Other files go through
                    // UrlMetadataTask on their URL.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        infoTask = task;
                        try {
                            String filename = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed. Example: folder "audio" and
                            // URL "a.mp3" give the asset path "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd
                                    = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the lookup is abandoned and
                            // ShowTrackDialogTask is posted for the item, so the progress dialog
                            // does not wait forever.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new ShowTrackDialogTask(this, item));
                        }
                    } else {
                        UrlMetadataTask task = new UrlMetadataTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else {
                // No item to get info for
                if (handler != null)
                    handler.post(new TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * The lookup has delivered, so the task is no longer running.
     */
    void CombineTrackInfo() {
        infoTask = null;
    }

    /**
     * New track details start the dialog at its top.
     */
    void ProcessTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * The pending item has been answered.
     */
    void updateTrackInfoDialog() {
        pendingItem = null;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the sound types used as request codes in ensureWritePermission. A grant
     * sets the sound for the pending index. A denial, or the empty arrays of a cancelled request,
     * does nothing. Other codes go to super. The pending request is cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset pending file operation
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return. An EXPANDED status expands again, a SAVED
     * status reloads with a maximum age of 86400000 ms, and any other status leaves the list as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio25446_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated with retained state. onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is written only when non-null, because onCreate treats its presence as a lookup
     * in progress. The scroll offset is captured only while the info dialog is showing; otherwise
     * the key is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView
                    = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service (BIND_AUTO_CREATE creates it when needed) unless a bind is already
     * active or pending. Then each of the three receivers is registered once, guarded by its null
     * field, and onStop undoes each registration. The final updateProgress call uses whatever
     * service reference is left from an earlier connection.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayMode(this);

        // Audio service is used for foreground and background playback
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent serviceIntent = new Intent(
                    "com.mivorio.dev137436.app217465.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra(
                    "com.mivorio.dev137436.app217465.extra.PLAYER_TYPE", 3);
            // A bound intent reaches the service through onBind, not onStartCommand. playTrack and
            // the buttons send their commands separately with startService.
            bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev137436.app217465.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app217465.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app217465.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app217465.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app217465.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev137436.app217465.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app217465.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // These actions are the replies to the LOAD, EXPAND and SAVE intents sent to
        // Radio25446_PlaylistManager.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev137436.app217465.Radio25446.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app217465.Radio25446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app217465.Radio25446.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app217465.Radio25446.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app217465.Radio25446.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateProgress();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache check, unbinds if a bind is active or pending, unregisters the receivers,
     * and drops the cached views so onStart looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio25446_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // serviceStarted alone also leads to unbinding, because bindService was already called
        // even if the connection has not arrived yet.
        if (serviceBound || serviceStarted) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing the cached title view makes the next updateProgress call set the title from the
        // service.
        trackTitleView = null;
        seekBar = null;

        // onServiceConnected starts the blink again if playback is still paused.
        stopBlinking();

        stopRefreshAnimation();
    }

    /**
     * rgb -1 means no swatch, so only the theme text colour is updated. appearance goes to
     * applyThemeColor, where -1 derives the colour from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int appearance) {
        if (rgb != -1) {
            toolbarColor = rgb;

            // Apply to control bar
            LinearLayout colorLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (colorLayout != null)
                colorLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(appearance);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist. State changes update
     * the buttons, blinking, progress and title, and then redraw the list. Position changes update
     * the time, and text changes update the title. Errors show their message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev137436.app217465.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra(
                            "com.mivorio.dev137436.app217465.extra.STATE");
                    int playerType = intent.getIntExtra(
                            "com.mivorio.dev137436.app217465.extra.PLAYER_TYPE", 0);
                    // valueOf throws on a missing or unknown state name, so the service must send
                    // an exact PlaybackState name.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        // Stopping blanks the title unless it currently shows no_track, which is
                        // left in place.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(""); // Idle
                        }
                        break;
                    case Playing:
                        updateProgress();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        startBlinking();
                        break;
                    default:
                        break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev137436.app217465.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    if (seekBar != null) {
                        // A position missing from the intent defaults to 0, which shows "0:00".
                        int seekPosition = intent.getIntExtra(
                                "com.mivorio.dev137436.app217465.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra(
                                "com.mivorio.dev137436.app217465.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev137436.app217465.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String text = intent
                            .getStringExtra("com.mivorio.dev137436.app217465.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Non-empty text that arrives while the service
                    // is stopped is blanked, unless the title already shows no_track.
                    if (text != null && text.length() != 0) {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText
                                        .equals(getString(R.string.no_track))) {
                            text = ""; // Idle
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev137436.app217465.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent
                            .getStringExtra("com.mivorio.dev137436.app217465.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here.
        }
    }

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
     * LOADED and EXPANDED both adopt the manager's playlist, keep the previous repeat mode and the
     * current shuffle mode, merge state from the service and redraw. LOADED also saves the list
     * back and refreshes progress and blinking; EXPANDED stops the refresh animation. NOT_LOADED
     * falls back to expanding. An ERROR status of ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // On LOADED, the manager's playlist is adopted with the previous repeat mode and the
            // current shuffle mode. State is merged from the service, the list is redrawn, and the
            // playlist is saved back.
            if ("com.mivorio.dev137436.app217465.Radio25446.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist,
                // or its playlist has the same tracks as the old one. In that case the service is
                // given the new object below. It is false whenever the service is not connected.
                boolean equalsServicePlaylist
                        = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // The repeat mode is read from the old playlist before it is replaced, and the
                // shuffle mode from getPlayMode, whose fallback also uses the old list.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist cachedList = Radio25446_PlaylistManager.getCurrentPlaylist();
                if (cachedList != null) {
                    playlist = cachedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    if (equalsServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateProgress();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev137436.app217465.Radio25446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                refreshPlaylist();
            } else if ("com.mivorio.dev137436.app217465.Radio25446.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean equalsServicePlaylist
                        = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist cachedList = Radio25446_PlaylistManager.getCurrentPlaylist();
                if (cachedList != null) {
                    playlist = cachedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    if (equalsServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev137436.app217465.Radio25446.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev137436.app217465.Radio25446.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra
                        = intent.getStringExtra(
                        "com.mivorio.dev137436.app217465.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // valueOf throws on an unknown status name. Only ERROR_EXPANDING needs
                    // handling here, because only an expansion starts the animation.
                    PlaylistStatus status
                            = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }

    }

    /**
     * Checks the cache state of the items in the playlist and updates it to match playback.
     */
    final class CacheCheckTask extends AsyncTask {

        Radio25446 owner;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean updateList = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // The downloaded flag of an entry is cleared unless wifiOnly is true and the
                // cached file actually exists. With wifiOnly false, every downloaded entry that is
                // checked is cleared.
                boolean wifiOnly = CacheSettings.isCacheEnabled();
                boolean autoDelete = CacheSettings.isDownloadEnabled();

                if (owner.audioService != null) {
                    boolean playingPlaylist
                            = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem playingItem = null;
                    if (playingPlaylist)
                        playingItem = owner.audioService.getCurrentItem();
                    else
                        playingItem = AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String path = item.url;
                            boolean playingThisItem
                                    = item.isSameAs(playingItem);
                            // Only URLs the cache service already tracks get their downloaded flag
                            // and state checked.
                            if (owner.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem
                                        = owner.audioCacheService.getCacheItem(path);
                                // Clear the in-use flag if the cached file is not available.
                                if (cacheItem.downloaded
                                        && !(wifiOnly && owner.isCachedFileAvailable(path))) {
                                    owner.audioCacheService
                                            .setDownloaded(path, false);
                                    updateList = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With autoDelete set, queued downloadable non-live items are
                                // started. Entries still marked PLAYING or STREAMING that are no
                                // longer the service's current item go back to STOPPED.
                                if (autoDelete && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        owner.audioCacheService.startDownload(
                                                item.url, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !playingThisItem)) {
                                    owner.audioCacheService.setStatus(
                                            path, CacheItem.CacheState.STOPPED);
                                    updateList = true;
                                }
                            }
                            // The service's current item gets its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and
                            // unchanged when stopped.
                            if (playingPlaylist && playingThisItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(
                                                path, CacheItem.CacheState.STREAMING);
                                        updateList = true;
                                    } else {
                                        owner.audioCacheService.setStatus(
                                                path, CacheItem.CacheState.PLAYING);
                                        updateList = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(
                                            path, CacheItem.CacheState.PAUSED);
                                    updateList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Just check the availability of cache files
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String path = item.url;
                            if (owner.audioCacheService.hasItem(path)
                                    && owner.audioCacheService.getCacheItem(path).downloaded
                                    && !(wifiOnly && owner.isCachedFileAvailable(path))) {
                                owner.audioCacheService
                                        .setDownloaded(path, false);
                                updateList = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(updateList);
        }

        @Override
        protected final void onCancelled() {
        }

        // This is run on UI thread
        @Override
        protected final void onPostExecute(Object isModified) {
            boolean updateList = ((Boolean) isModified).booleanValue();
            if (!isCancelled() && updateList && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

}
