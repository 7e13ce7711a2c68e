/*
 * Shows a list of radio tracks and controls their playback through a bound AudioService. Track
 * data comes in one of two ways. It is built at once from resource arrays, or it is loaded or
 * expanded by Radio25439_PlaylistManager, which reports back through broadcasts to
 * PlaylistManagerReceiver. The playlist, audioService, audioCacheService and a set of flags are
 * shared by the lifecycle methods, the receivers and the click handlers. onStart binds the service
 * and registers the receivers, and onStop undoes both. Track info goes from a context-menu entry
 * to a progress dialog, then to a metadata task, then to showTrackInfo and the info dialog.
 * Setting a ringtone first asks for the write-settings right, then for the storage permission, and
 * then starts SetRingtoneService.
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
import android.content.res.Resources;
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
import android.support.annotation.Nullable;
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

/**
 * The adapter sends row taps to onItemClick and long presses to onCreateContextMenu, passing the
 * row index in both cases, and the control buttons are routed through onClick.
 */
public class Radio25439 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Looked up in onCreate and then used without a null check, so the audio_main layout must
     * contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    /**
     * Stays null until onCreate builds it from resources or a manager broadcast delivers one.
     * onServiceConnected can replace it with the service's own instance when the two are the same
     * playlist.
     */
    @Nullable
    private Playlist playlist;
    @Nullable
    protected LinearLayoutManager layoutManager;
    /**
     * A value of -1 means not yet resolved. onCreate fills it once from ThemeColors, and its
     * colour name is the fallback text when there is nothing else to share.
     */
    int listeningColor = -1;
    /**
     * These two fields are set together when a ringtone request starts and reset together to -1 on
     * denial, cancel or completion. They carry the request across the system settings screen and
     * the permission dialog.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * One Toast is reused so that quick messages replace each other's text instead of queueing up.
     */
    private Toast toast = null;

    /**
     * Returns true only when a service is bound and its playlist isSameAs this screen's playlist.
     * The broadcast receiver, the button state and the prev/next handling all depend on this
     * check.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio25439_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent activity class names come from a string-array resource instead of being fixed in
     * code.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The check is delegated to the static ActivityNavigator, using the key "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return playlistHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * The steps run in a set order. The controls are inflated and wired, the list is set up, saved
     * state is restored, the playlist source is chosen, and only then are the ad, the rotation and
     * the theme applied.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio25439_activity_title);

        // The control bar is swapped into the stub. View.NO_ID keeps the id the inflated root has
        // in radio_controls instead of forcing the stub's id onto it, and a failed inflation hides
        // the stub.
        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.radio_controls);
            controlsView.setInflatedId(View.NO_ID);
            View inflatedView = controlsView.inflate();
            if (inflatedView == null)
                controlsView.setVisibility(View.GONE);
        }

        // Each button is looked up only if it is not yet known, the same lazy pattern
        // updatePlayPauseButtons uses.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        //noinspection ConstantConditions
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        //noinspection ConstantConditions
        recyclerView.setLayoutManager(layoutManager);

        // Only the first onCreate resolves the colour, so a value that is already set is kept.
        if (listeningColor == -1) {
            listeningColor = ThemeColors.getDefaultColor(this);
        }

        // This becomes true when a track-info lookup was in progress at save time. Below it
        // shortens the allowed cache age so that fresh data is loaded.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // Each key read here must match the key onSaveInstanceState writes, including the
            // "LastBad7Html" spelling.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScroll = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored status text goes to the title view at once, so the title shows before
            // the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared so that neither refreshList nor onServiceConnected starts track 0 automatically
        // on a normal start.
        refreshPending = false;

        // Only when the manager is idle does this screen start its own load or build. If a load or
        // expand is still running, its broadcast will deliver the playlist.
        if (!Radio25439_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio25439_track_types,
                    R.array.Radio25439_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 when a track-info dialog was open or loading, which forces
                // fresh data. Otherwise it is 86400000 ms, that is 24 × 60 × 60 × 1000, or one
                // day.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
            } else {
                // A non-expandable playlist is built in memory from four parallel resource arrays:
                // files, titles, descriptions and types.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This is the same id that expandPlaylist gives its template playlist.
                builder.id = "Radio25439/radio_playlist_217465_137436_25439";
                Playlist.PlaylistBuilder resourceBuilder = builder
                        .fromResources(this,
                                R.array.Radio25439_track_files,
                                R.array.Radio25439_track_titles,
                                R.array.Radio25439_track_descriptions,
                                R.array.Radio25439_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // The shuffle mode comes from stored preferences, while repeat always starts OFF
                // for a freshly built playlist.
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // A fresh start recomputes the expandable flag, while a restart from saved state
            // already carries both flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio25439_track_types,
                        R.array.Radio25439_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is still expanding, the refresh action view is shown again. If the
            // menu does not exist yet, the request is only remembered.
            if (Radio25439_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout la = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, la);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 tells applyToolbarTheme to read the foreground colour from the toolbar_theme
        // attribute.
        applyToolbarTheme(-1);
    }

    /**
     * A background colour of -1 means no swatch colour, so the previous toolbarColor and the
     * control bar background are kept. The foreground colour is still applied, and -1 falls back
     * to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(
            final int toolbarBackColor,
            int toolbarForeColor)
    {
        if (toolbarBackColor != -1) {
            toolbarColor = toolbarBackColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(toolbarForeColor);
    }

    /**
     * themeColor is taken from the argument, or from the theme's text colour when the argument is
     * -1. If the attribute does not resolve to a theme, themeColor keeps its earlier value. The
     * play, pause and stop icons are tinted with it, and the title and time text are coloured with
     * it.
     */
    private void applyToolbarTheme(int toolbarForeColor)
    {
        if (toolbarForeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                final Resources.Theme theme = ThemeUtils.obtainTheme(this, toolbarTheme);
                themeColor = ThemeUtils.getTextColor(theme);
            }
        } else {
            themeColor = toolbarForeColor;
        }

        // The alternate colour starts equal to themeColor so that it is still set when the theme
        // attribute is missing. Otherwise it becomes the theme's accent colour, with themeColor as
        // the fallback.
        themeColorAlt = themeColor;
        int themeAlt = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeAlt != 0) {
            final Resources.Theme theme = ThemeUtils.obtainTheme(this, themeAlt);
            themeColorAlt = ThemeUtils.getAccentColor(theme, themeColor);
        }

        // SRC_IN replaces the icon's colours with themeColor and keeps the icon's alpha shape.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(themeColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(themeColor);

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * These are legacy managed dialogs. Each is created here once per id and cached, and
     * onPrepareDialog fills it before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                //noinspection ConstantConditions
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so the next saved state does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // The indeterminate progress dialog stays up while onPrepareDialog's metadata task
                // runs. showTrackInfo removes it.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(
                                            DialogInterface dialog)
                                    {
                                        // Cancelling only does cleanup when a loader exists. It
                                        // stops the task, drops the pending item and removes the
                                        // cached dialog so that a later show creates a new one.
                                        if (trackInfoLoader != null) {
                                            trackInfoLoader.cancel(true);
                                            trackInfoLoader = null;
                                            trackInfoItem = null;
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    }
                                });

                return progress;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * These ids link showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Builds the share and now-playing text. The title is followed by the non-empty album, artist
     * and year fields in parentheses, and a remote item also gets its URL. For example, title
     * "Song", album "A", no artist and year "1999" gives "Song (A, 1999)". A null item or missing
     * title falls back to the URL or "", and the result is always wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(@Nullable AudioItem item)
    {
        String playingForText;
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean haveAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean haveArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean haveYear = (trackYear != null && trackYear.length() > 0);
                // The parentheses are added only when at least one of album, artist or year is
                // present, so a bare title stays unchanged.
                if (haveAlbum || haveArtist || haveYear) {
                    StringBuilder sb = new StringBuilder(trackTitle);
                    sb.append(" (");

                    if (haveAlbum) {
                        sb.append(trackAlbum);
                        if (haveArtist) {
                            sb.append(", ");
                            sb.append(trackArtist);
                        }
                        if (haveYear) {
                            sb.append(", ");
                            sb.append(trackYear);
                        }
                    } else if (haveArtist) {
                        sb.append(trackArtist);
                        if (haveYear) {
                            sb.append(", ");
                            sb.append(trackYear);
                        }
                    } else if (haveYear)
                        sb.append(trackYear);
                    sb.append(")");
                    trackTitle = sb.toString();
                }
                playingForText = trackTitle;
                // Remote items have their URL appended after a space, giving for example "Song (A)
                // U" for URL U.
                if (item.isRemote()) {
                    StringBuilder sb = new StringBuilder(playingForText);
                    if (sb.length() > 0)
                        sb.append(" ");
                    sb.append(item.url);
                    playingForText = sb.toString();
                }
            } else {
                // With no title, the URL alone is used, or an empty string if there is no URL
                // either.
                String trackUrl = item.url;
                if (trackUrl != null && trackUrl.length() > 0)
                    playingForText = item.url;
                else
                    playingForText = "";
            }
        } else
            playingForText = "";
        return getString(R.string.listening_to, playingForText);
    }

    /**
     * The share item is removed unless shareMenuVisible is set. The refresh item is kept only when
     * needRefreshAction is set, and it is remembered in refreshMenuItem so that showRefreshAction
     * and hideRefreshAction can reach it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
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

        // If the refresh action view was requested before the menu existed, startProgressWhenReady
        // is still true, so the view is expanded now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not handled here fall through to the superclass. The shuffle items stay unhandled on
     * purpose, so the superclass also sees them after the mode has been stored.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId()) {
            // The service's now-playing text is preferred, skipping the no_track placeholder, and
            // a remote current item also gets its URL. Otherwise the text comes from this
            // playlist's current item. If nothing results, the text names the listening colour.
            case R.id.share: {
                StringBuilder sb = new StringBuilder();
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track)))
                            sb.append(getString(R.string.listening_to, trackTitle));
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (sb.length() > 0)
                            sb.append(" ");
                        sb.append(currentItem.url);
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sb.append(
                            buildNowPlayingText(
                                    playlist.getCurrentItem()));
                }

                if (sb.length() == 0) {
                    sb.append(getString(R.string.listening_to,
                            ThemeColors.getColorName(this, listeningColor)));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());

                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.stop:
                // The stop request is delivered as a startService command to the service's own
                // class, using the action string the service provides.
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            case R.id.refresh:
                // The list position and player state are stored before the expand is started, so
                // refreshList can scroll back once the expanded playlist arrives.
                savePlayerPreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            // The three repeat entries count as handled only when a playlist exists. Otherwise the
            // superclass gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else
                    handled = false;
                break;

            // This entry only shows a no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (handled || super.onOptionsItemSelected(item))
            return true;
        return false;
    }

    /**
     * Stores the index of the first fully visible row, with 0 when there is none, in the
     * activity-private preferences, and refreshList reads it back to scroll. The player state and
     * current track are added only when a playlist exists. commit writes synchronously.
     */
    private void savePlayerPreferences()
    {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                if (sharedPreferencesEditor != null) {
                    sharedPreferencesEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        sharedPreferencesEditor.putString("playerState", playlist.state.name());
                        sharedPreferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    sharedPreferencesEditor.commit();
                }
            }
        }
    }

    /**
     * Sets the mode on both this playlist and the service's playlist, which may be the same
     * object. It then persists the mode under PLAYLIST_MODE, which getPlaylistMode reads first. A
     * null or empty message suppresses the toast, which is how the menu entries call it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev137436.app217465.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                sharedPreferencesEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Repeat goes to the service through its setter and to this playlist's field, then is
     * persisted under REPEAT_MODE. As with shuffle, an empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev137436.app217465.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString("REPEAT_MODE", repeatMode.name());
                sharedPreferencesEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * This request code for the system write-settings screen is kept apart from the permission
     * request codes 1 to 3.
     */
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

    /**
     * On return from the write-settings screen, a granted right resumes the stored ringtone
     * request at the storage-permission step. A refusal clears the pending pair. The superclass is
     * called for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case REQUEST_PERMISSION_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // The request resumes only if both pending values survived, meaning the
                    // confirm dialog was accepted and not cancelled.
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                        checkPermissionForRingtone(pendingPermissionType, pendingPermissionTrack);
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * These fields hold the content of the track info dialog. showTrackInfo fills them,
     * onPrepareDialog reads them, and they are saved and restored so the dialog survives
     * recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScroll;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    @Nullable
    AudioItem trackInfoItem;
    @Nullable
    Cancellable trackInfoLoader;
    @Nullable
    private View trackInfoView;
    volatile String lastBadHtml;

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing by back or by an outside tap goes to the separate cancel listener.
     */
    private void showConfirmDialog(
            String prompt,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Returns false for a null URL or for one equal to lastBadHtml. In that case onPrepareDialog
     * skips the network lookup and shows the item with empty stream stats.
     */
    private boolean isNewBadHtml(@Nullable String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The pending pair is stored before the dialog opens so that onActivityResult can resume the
     * request after the user returns from system settings. Only the positive button leaves the
     * app, while negative or cancel clears the pair.
     */
    private void requestWriteSettingsPermission(
            final int type,
            int audioTrack)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = audioTrack;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app217465"));
                                startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Empty or null messages are ignored, and the one lazily created Toast is reused by changing
     * its text.
     */
    private void showToast(String message)
    {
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
     * Negative indices, such as a missing adapter position, are ignored.
     */
    @Override
    public void onItemClick(int trackIndex)
    {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The playlist's current index is moved first. Playback starts only when the adapter returns
     * an item and a service is bound. trackTitleText is nulled so that updateNowPlayingUi rewrites
     * the title, and if the service is not bound yet the play intent is also used to bind, with
     * the UI updated on connect.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioItem item;
        // The adapter is assumed to be the PlaylistAdapter set in refreshList, and recyclerView
        // must not be null here.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (playlistAdapter != null)
            item = (AudioItem) playlistAdapter.getItem(trackIndex);
        else
            item = null;

        if (item != null && audioService != null) {
            // The service is pointed at this playlist before the play command, so TRACK_INDEX is
            // resolved against it.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev137436.app217465.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            trackTitleText = null;
            if (!audioServiceBound) {
                bindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * menuInfo is the row's track index. Every entry uses that index as its item id and a group id
     * that picks the action, and onContextItemSelected reads both back. An invalid index or a
     * missing playlist adds nothing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int menuInfo)
    {
        if (playlist == null || !playlist.isValidIndex(menuInfo))
            return;

        AudioItem playlistItem = playlist.getItem(menuInfo);
        if (playlistItem != null) {
            menu.setHeaderTitle(playlistItem.title);
            menu.add(GROUP_TRACK_INFO, menuInfo, 0, R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Each optional entry is gated by its allowed flag, and the ringtone entry also needs a
        // telephony radio.
        if (ringtoneAllowed && hasTelephony())
            menu.add(AUDIO_RINGTONE_USE_AS_RINGTONE, menuInfo, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(AUDIO_RINGTONE_USE_AS_NOTIFICATION, menuInfo, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(AUDIO_RINGTONE_USE_AS_ALARM, menuInfo, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(AUDIO_RINGTONE_SHARE, menuInfo, 0, R.string.audio_context_menu_share);
    }

    /**
     * The item id is the track index and the group id picks the action. An id of -1 and unknown
     * groups go to the superclass, while every listed group returns true even when its guard stops
     * the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled;
        int groupId = item.getGroupId();
        int trackIndex = item.getItemId();

        if (trackIndex == -1)
            handled = super.onContextItemSelected(item);
        else {
            switch (groupId) {
                default:
                    return super.onContextItemSelected(item);

                // The three ringtone-type groups check the write-settings right first. When it is
                // missing, they detour through the settings screen before the storage-permission
                // step.
                case AUDIO_RINGTONE_USE_AS_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings())
                            checkPermissionForRingtone(AUDIO_RINGTONE_USE_AS_RINGTONE, trackIndex);
                        else {
                            requestWriteSettingsPermission(AUDIO_RINGTONE_USE_AS_RINGTONE, trackIndex);
                        }
                    }
                    break;

                case AUDIO_RINGTONE_USE_AS_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            checkPermissionForRingtone(AUDIO_RINGTONE_USE_AS_NOTIFICATION, trackIndex);
                        else {
                            requestWriteSettingsPermission(AUDIO_RINGTONE_USE_AS_NOTIFICATION, trackIndex);
                        }
                    }
                    break;

                case AUDIO_RINGTONE_USE_AS_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            checkPermissionForRingtone(AUDIO_RINGTONE_USE_AS_ALARM, trackIndex);
                        else {
                            requestWriteSettingsPermission(AUDIO_RINGTONE_USE_AS_ALARM, trackIndex);
                        }
                    }
                    break;

                case AUDIO_RINGTONE_SHARE:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(trackIndex);
                            if (playlistItem != null) {
                                // The shared text is built the same way as the options-menu share,
                                // with the colour name as the fallback for empty text.
                                String buffer = buildNowPlayingText(playlistItem);
                                if (buffer.length() == 0)
                                    buffer = getString(R.string.listening_to,
                                            ThemeColors.getColorName(this, listeningColor));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");

                                intent.putExtra(Intent.EXTRA_TEXT, buffer);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                // The item is stored and the progress dialog shown. onPrepareDialog for that
                // dialog then starts the actual lookup.
                case GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem trackInfo = playlist.getItem(trackIndex);
                        if (trackInfo != null) {
                            trackInfo.type.isLive();
                            trackInfoItem = trackInfo;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                // Queues a cache download with autoplay for a downloadable, non-live item. When
                // the cache service is not bound, the same request goes as a DOWNLOAD intent to
                // AudioCacheService.
                case 11:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(trackIndex);
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLive()) {
                            if (audioCacheService != null)
                                audioCacheService.startDownload(cacheItem.url, false, true);
                            else {
                                Intent intent = new Intent("com.mivorio.dev137436.app217465.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", cacheItem.url);
                                intent.putExtra("com.mivorio.dev137436.app217465.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // This is the same download path as group 11, but with autoplay false in both the
                // direct call and the intent.
                case 12:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(trackIndex);
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLive()) {
                            if (audioCacheService != null)
                                audioCacheService.startDownload(cacheItem.url, false, false);
                            else {
                                Intent intent = new Intent("com.mivorio.dev137436.app217465.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", cacheItem.url);
                                intent.putExtra("com.mivorio.dev137436.app217465.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service, and there is no intent fallback.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cacheItem = playlist.getItem(trackIndex);
                        if (cacheItem != null)
                            audioCacheService.cancelDownload(cacheItem.url);
                    }
                    break;

                case 14:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // A pause is sent only when this row is the service's current track of this same
                // playlist.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                // The stop uses the same guard as pause: the row must be the current track of the
                // playlist the service holds.
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // For the row currently playing, the service position and the stored cache
                // progress are both reset. For any other row, only the cache progress is reset.
                // The list redraws when either change was made.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                            changed = true;
                        } else
                            changed = false;

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletes the cached file directly or, if the cache service is not bound, through
                // a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(trackIndex);
                        if (cacheItem != null) {
                            if (audioCacheService != null)
                                audioCacheService.deleteFile(cacheItem.url);
                            else {
                                Intent intent = new Intent("com.mivorio.dev137436.app217465.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", cacheItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
            }
            handled = true;
        }

        return handled;
    }

    /**
     * Reports telephony unless the phone type is PHONE_TYPE_NONE, and a null TelephonyManager
     * counts as having telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tman = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tman == null || tman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The type and track are stored, then WRITE_EXTERNAL_STORAGE is checked. If it is missing, the
     * type itself (1 to 3) is the request code, so onRequestPermissionsResult can map the answer
     * back. If it is granted, the ringtone is set at once and the pending pair cleared. A type
     * outside 1 to 3 sets nothing but still clears.
     */
    private void checkPermissionForRingtone(
            int type,
            int trackIndex)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;

        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

        int result = ContextCompat.checkSelfPermission(
                this, permissions[0]);
        if (result != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the confirm dialog explains the
            // request before the system prompt appears.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permissions[0])) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The request code is read from pendingPermissionType when
                                        // the button is pressed, and it still equals type because
                                        // only cancel or negative clears it.
                                        ActivityCompat
                                                .requestPermissions(Radio25439.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingPermissionType);
                                        break;

                                    default:
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat
                        .requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                type);
            }
        } else {
            switch (type) {
                case AUDIO_RINGTONE_USE_AS_RINGTONE:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case AUDIO_RINGTONE_USE_AS_NOTIFICATION:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case AUDIO_RINGTONE_USE_AS_ALARM:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Codes 1 to 3 match the ringtone, notification and alarm types and use the stored track
     * index. An empty grant array means the request was cancelled. The pending pair is cleared
     * after every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case AUDIO_RINGTONE_USE_AS_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneForTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);

                break;
            }
            case AUDIO_RINGTONE_USE_AS_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneForTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);

                break;
            }
            case AUDIO_RINGTONE_USE_AS_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneForTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Reconciles the cache service's entries with the playlist and the player on a background
     * thread, and returns a Boolean telling whether any entry changed. onPostExecute redraws the
     * list. The radio field must be set before execute, because doInBackground dereferences it.
     */
    final class CacheCheckTask
            extends AsyncTask
    {
        Radio25439 radio;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(
                Object[] ignore)
        {
            boolean changes;
            // Without both a playlist and a bound cache service, nothing is checked and no change
            // is reported.
            if (radio.playlist != null && radio.audioCacheService != null) {
                // With the cache setting off, favorLocal is false, so isPresent stays false and
                // every downloaded entry below is marked not downloaded.
                boolean favorLocal = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isDownloadEnabled();
                if (radio.audioService != null) {
                    boolean isPlaying = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When another playlist is playing, the item is compared with an empty item.
                    // Every later use of isStreamItem is also guarded by isPlaying, so such a match
                    // has no effect.
                    AudioItem streamItem = isPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int numItems = radio.playlist.size();
                    changes = false;
                    // The loop checks isCancelled on each item, so cancelling in onStop ends the
                    // scan early.
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.url;

                        boolean isStreamItem = item.isSameAs(streamItem);

                        if (radio.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                            // A downloaded entry whose file no longer exists at the cache path is
                            // marked not downloaded.
                            if (cacheItem.downloaded) {
                                boolean isPresent = false;
                                if ((favorLocal) && radio.audioCacheService != null && url != null && url.length() > 0) {
                                    File f = new File(radio.audioCacheService.getFilePath(url));
                                    isPresent = f.exists();
                                }
                                if (!isPresent) {
                                    radio.audioCacheService.setDownloaded(url, false);
                                    changes = true;
                                }
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, queued entries start downloading, but only
                            // for downloadable non-live items.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLive()) {
                                    radio.audioCacheService.startDownload(
                                            item.url, false, false);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!isPlaying || !isStreamItem) {
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changes = true;
                                }
                            }
                        }

                        // The current item's status is copied from the service as STREAMING,
                        // PLAYING or PAUSED. A stopped service leaves its status untouched.
                        if (isPlaying && isStreamItem) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    changes = true;
                                } else {
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    changes = true;
                                }
                            } else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changes = true;
                            }
                        }
                    }
                } else {
                    // Without a player service, only the file-presence check runs, so the play
                    // statuses stay as they were.
                    int numItems = radio.playlist.size();
                    changes = false;
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.url;
                        if (radio.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                            if (cacheItem.downloaded) {
                                boolean isPresent = false;
                                if (favorLocal && radio.audioCacheService != null && url != null && url.length() > 0) {
                                    File f = new File(radio.audioCacheService.getFilePath(url));
                                    isPresent = f.exists();
                                }
                                if (!isPresent) {
                                    radio.audioCacheService.setDownloaded(url, false);
                                    changes = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (radio.playlist != null) {
                    AudioCacheService remote = radio.audioCacheService;
                }
                changes = false;
            }
            return new Boolean(changes);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            boolean changes = (Boolean) result;
            // A cancelled task does not touch the list, since the activity may already be stopped.
            if (!isCancelled()) {
                if (changes && radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * One static navigator is shared by all instances of this screen for the parent-reachability
     * check.
     */
    private static ActivityNavigator playlistHelper = new ActivityNavigator();

    /**
     * The order of steps matters. The service is bound first, then the three receivers are
     * registered, and finally the UI is refreshed. That refresh does nothing until
     * onServiceConnected sets audioService.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        podcastPreference = PodcastPreferences.getPlayMode(this);

        // bindRequested blocks a second bindService while the first connection is still pending.
        // onStop clears both flags when it unbinds.
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.mivorio.dev137436.app217465.audio.action.START", null, this, AudioService.class);
            // The bind intent carries the START action and PLAYER_TYPE 3, the same player type
            // this screen sets on the service elsewhere.
            intent.putExtra("com.mivorio.dev137436.app217465.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so registrations stay paired with unregistrations.
        if (audioServiceReceiver == null) {
            // These are the five service broadcasts that AudioServiceReceiver handles while this
            // playlist is playing.
            IntentFilter playerServiceFilter = new IntentFilter("com.mivorio.dev137436.app217465.broadcast.STATE_CHANGED");
            playerServiceFilter.addAction("com.mivorio.dev137436.app217465.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerServiceFilter.addAction("com.mivorio.dev137436.app217465.broadcast.POSITION_CHANGED");
            playerServiceFilter.addAction("com.mivorio.dev137436.app217465.broadcast.TRACK_CHANGED");
            playerServiceFilter.addAction("com.mivorio.dev137436.app217465.broadcast.ERROR");
            playerServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, playerServiceFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev137436.app217465.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev137436.app217465.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }

        // These are the five manager broadcasts that feed PlaylistManagerReceiver with loaded or
        // expanded playlists and errors.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev137436.app217465.Radio25439.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev137436.app217465.Radio25439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev137436.app217465.Radio25439.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev137436.app217465.Radio25439.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev137436.app217465.Radio25439.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, playlistFilter);
        }

        updateNowPlayingUi();
    }

    /**
     * True when the resource arrays make the playlist expandable. It chooses the load/expand path,
     * triggers saving in onStop and reloading in onRestart, and survives recreation.
     */
    private boolean playlistExpandable;

    /**
     * Saves an expandable playlist unless the manager is busy, and cancels the cache check. It
     * unbinds when bound or only requested, so a pending bind is also released. The receivers are
     * unregistered, blinking stops with the time left visible, and the cached views are dropped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio25439_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        if (audioServiceBound || bindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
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

        if (blinkHandler != null)
            blinkHandler.stop();
        if (currentTimeText != null)
            currentTimeText.setVisibility(View.VISIBLE);

        // Nulling the cached title view makes the next updateNowPlayingUi look it up again and
        // rewrite the title.
        trackTitleText = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The loader is cancelled so it cannot call back into a destroyed activity. The service
        // reference is dropped as well.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * When true, refreshList or onServiceConnected starts track 0 and then clears the flag.
     */
    private boolean refreshPending;
    /**
     * Set to true when the activity hands over a configuration instance, and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Only expandable playlists react. The ad is refreshed, then the manager's stored status
     * decides the next step. EXPANDED leads to a new expand, SAVED to a load accepting data up to
     * 86400000 ms (one day) old, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio25439_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * An empty template playlist with this screen's id and modes is handed to the manager through
     * its static slot, then the EXPAND command carries the resource array ids and the JSON file
     * name. SAVE_AFTER_EXPANDING makes the manager write the result, which comes back as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Context appContext = getApplicationContext();
        // The application context is used for this command, unlike load and save, which pass the
        // activity.
        Intent intent = new Intent("com.mivorio.dev137436.app217465.Radio25439.PlaylistManager.action.EXPAND", null,
                appContext, Radio25439_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio25439/radio_playlist_217465_137436_25439";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        Radio25439_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILES_RES_ID", R.array.Radio25439_track_files);
        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio25439_track_titles);
        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio25439_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio25439_track_types);
        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", "Radio25439_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The action view is shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides
        // it.
        showRefreshAction();
    }

    /**
     * Asks the manager to read the JSON file if it is no older than the given age. For example, 0
     * forces a miss, while 86400000 accepts one-day-old data. The answer arrives as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expand.
     */
    private void loadPlaylist(long maxAgeInMilliseconds)
    {
        Intent intent = new Intent("com.mivorio.dev137436.app217465.Radio25439.PlaylistManager.action.LOAD", null,
                this, Radio25439_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", "Radio25439_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * The current playlist is placed in the manager's static slot before the SAVE command, since
     * the intent itself carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev137436.app217465.Radio25439.PlaylistManager.action.SAVE", null,
                this, Radio25439_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", "Radio25439_playlist.json");
        Radio25439_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * The first call creates the adapter, and later calls swap its playlist. The list then scrolls
     * to the index savePlayerPreferences stored. If refreshPending is set, track 0 starts when the
     * service is stopped, or when it is paused on another playlist.
     */
    private void refreshList()
    {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new
                        PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_radio25439)
                );
            else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (playlistAdapter != null)
                    playlistAdapter.setPlaylist(playlist);
            }

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                int listIndex = sharedPreferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The stored PLAYLIST_MODE preference wins. Without it, the mode comes from this playlist,
     * then from the service, and SEQUENTIAL is the last fallback.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev137436.app217465.AudioActivity", MODE_PRIVATE);
        String storedMode = sharedPreferences != null ? sharedPreferences.getString("PLAYLIST_MODE", null) : null;
        // Enum.valueOf throws for a stored name that is not a ShuffleMode constant, so the
        // preference must only hold names written by setPlaylistMode.
        Playlist.ShuffleMode shuffleForMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shuffleForMode == null) {
            if (playlist != null)
                shuffleForMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleForMode = audioService.getShuffleMode();
            else
                shuffleForMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        //noinspection UnnecessaryLocalVariable
        Playlist.ShuffleMode finalForMode = shuffleForMode;
        return finalForMode;
    }

    // Takes over the service's current track and state when the service holds the same playlist.
    private void mergeServicePlaylist(Playlist newPlaylist)
    {
        // If the service holds no playlist, the new one is handed over directly. Otherwise, when
        // the service's playlist matches this screen's field, only the playback state is copied
        // before the handover.
        if (audioService != null && newPlaylist != null) {
            Playlist service = audioService.getPlaylist();
            if (service != null) {
                Playlist.prepare();
                if (!service.matches(playlist)) {
                    // A service playlist that is not the same as the new one is left in place, and
                    // the method returns without touching the service.
                    if (!service.isSameAs(newPlaylist))
                        return;

                    int serviceCurrent = service.getCurrentIndex();
                    // The service's index is trusted only if its item equals the service's current
                    // item. Otherwise the current item is searched in the new playlist, first by
                    // identity and then by URL. For example, a stale index 4 with the item found
                    // at 2 sets the current index to 2.
                    if (serviceCurrent == -1 || !AudioItem.areSame(service.getItem(serviceCurrent), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            serviceCurrent = newPlaylist.indexOf(item);
                            if (serviceCurrent == -1)
                                serviceCurrent = newPlaylist.indexOf(item.url);
                        } else
                            serviceCurrent = -1;
                    }
                    if (newPlaylist.isValidIndex(serviceCurrent))
                        newPlaylist.setCurrentIndex(serviceCurrent);
                }
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The keys written here mirror the reads in onCreate. The dialog scroll position is captured
     * only while the info dialog is showing and its view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScroll = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScroll);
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // List position and player state are stored on every pause, so the next refreshList can
        // scroll back.
        savePlayerPreferences();

        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * For the info dialog, the title falls back to a no-title string, and each optional section
     * (artist, album, year, stream stats, description) is shown only when its text is non-empty
     * and hidden otherwise. For the progress dialog, the metadata lookup starts here, so it runs
     * each time the dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            textView.setText(trackInfoTitle);
                        else
                            textView.setText(getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View metadataHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View metadataLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (metadataHeading != null)
                            metadataHeading.setVisibility(View.VISIBLE);
                        if (metadataLine != null)
                            metadataLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (metadataHeading != null)
                            metadataHeading.setVisibility(View.GONE);
                        if (metadataLine != null)
                            metadataLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                // The scroll is posted so that it runs after the new description
                                // text has been laid out. Otherwise the saved offset would be
                                // applied to the old content height.
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        scroller.scrollTo(0, trackInfoScroll);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live items run a MetadataTask on the stream URL, unless that URL matches
                // lastBadHtml, in which case the info shows at once with empty stats.
                if (item.type.isLive()) {
                    if (isNewBadHtml(item.url)) {
                        trackInfoItem = item;
                        Radio25439LoadListener metadataListener = new Radio25439LoadListener(this, item);

                        MetadataTask loaderTask = new MetadataTask(metadataListener);
                        trackInfoLoader = loaderTask;
                        loaderTask.execute(item.url);
                    } else
                        showTrackInfo(item, StreamStats.empty());
                } else {
                    trackInfoItem = item;
                    Radio25439TrackInfoCallback metadataListener = new Radio25439TrackInfoCallback(this, item);

                    // Asset items are opened as file descriptors from the APK assets, and other
                    // items are read by URL. Both report to the same callback type.
                    if (item.isAsset()) {
                        AssetMetadataTask assetLoaderTask = new AssetMetadataTask(metadataListener);
                        trackInfoLoader = assetLoaderTask;
                        try {
                            String url = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the path. For example,
                            // folder "radio" and URL "a.mp3" give the asset path "radio/a.mp3".
                            if (folder != null && !"".equals(folder))
                                url = folder + "/" + url;

                            assetLoaderTask.execute(getAssets().openFd(url));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            trackInfoItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Radio25439ShowInfoTask(this, item));
                            }
                        }
                    } else {
                        UrlMetadataTask loaderTask = new UrlMetadataTask(metadataListener);
                        trackInfoLoader = loaderTask;
                        loaderTask.execute(item.url);
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed and a toast is shown.
                if (uiHandler != null) {
                    // The task is posted instead of run inline, so the dialog change happens after
                    // onPrepareDialog returns.
                    uiHandler.post(new Radio25439ToastTask(this));
                }
            }
        }
    }

    /**
     * The loader and pending item are cleared at once, and the dialog work is posted to the UI
     * thread. The progress dialog is removed, the fields are filled, and the info dialog is shown.
     */
    void showTrackInfo(
            final AudioItem item,
            final StreamStats shoutcastInfo)
    {
        trackInfoLoader = null;
        trackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String lineSep = System.getProperty("line.separator");

                    String trackTitle;
                    String shoutcastText;
                    // The empty stats object is recognised by reference, so only a real stats
                    // object adds the song title and the stats lines.
                    if (shoutcastInfo != null && shoutcastInfo != StreamStats.empty()) {
                        // For example, item title "Station" with song "X" gives "Station", two
                        // line separators, then "X". An empty song title keeps just "Station".
                        if (shoutcastInfo.getSongTitle().length() > 0)
                            trackTitle = item.title + lineSep + lineSep + shoutcastInfo.getSongTitle();
                        else
                            trackTitle = item.title;

                        StringBuilder sb = new StringBuilder();
                        // A non-zero online value picks the online status string. Then follow
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        sb.append(shoutcastInfo.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline));
                        sb.append(lineSep)
                                .append(getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners))
                                .append(lineSep)
                                .append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners))
                                .append(lineSep)
                                .append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners))
                                .append(lineSep)
                                .append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
                        shoutcastText = sb.toString();
                    } else {
                        trackTitle = item.title;
                        shoutcastText = "";
                    }

                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are set to empty strings, so onPrepareDialog hides
                    // those sections for every item shown this way.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScroll = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * The track-info helpers call these three as the lookup ends: the loader, the dialog scroll and
     * the pending item are cleared as onPrepareDialog does.
     */
    void resetTrackInfoState()
    {
        // Clears only the loader reference.
        trackInfoLoader = null;
    }

    void updateTrackInfoViews()
    {
        // Resets only the saved scroll offset of the info dialog.
        trackInfoScroll = 0;
    }

    void refreshTrackInfoDisplay()
    {
        // Clears only the pending lookup item.
        trackInfoItem = null;
    }

    /**
     * These defaults apply until applyToolbarTheme resolves a colour.
     */
    private int themeColor = -536870913;
    private int themeColorAlt = -536870913;

    /**
     * Playing counts only when this screen's playlist is the service's playlist. Exactly one of
     * play and pause is visible whenever both buttons exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Turns the manager's broadcasts into playlist changes on this screen. Loaded and expanded
     * playlists replace the field, are merged with the service's state, and are shown in the list.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app217465.Radio25439.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistIsPlaying;
                // The && binds tighter than ||. So the result is false with no service, true when
                // the service holds no playlist, and otherwise true only if the service's playlist
                // isSameAs the old field, checked before the field is replaced.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    playlistIsPlaying = false;
                else
                    playlistIsPlaying = true;

                // Loaded playlists keep the current repeat mode and take this screen's shuffle
                // mode, whatever was stored with them.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio25439_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The old playlist's repeat mode is carried over, and the shuffle mode is read
                    // from preferences. The modes stored with the loaded playlist are overwritten.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshList();
                    // The playlist is saved again right after loading, so the file reflects the
                    // modes just applied.
                    savePlaylist();

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    // If the service is paused on this playlist, the time display starts blinking,
                    // the same as on connect.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null)
                            blinkHandler.start();
                    }
                }
            } else if ("com.mivorio.dev137436.app217465.Radio25439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old file falls back to rebuilding the playlist by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app217465.Radio25439.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsPlaying;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    playlistIsPlaying = false;
                else
                    playlistIsPlaying = true;

                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio25439_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshList();

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev137436.app217465.Radio25439.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev137436.app217465.Radio25439.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must hold a PlaylistStatus constant name for valueOf. Only
                // ERROR_EXPANDING has an effect, which is to hide the action view.
                String statusName = intent.getStringExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone service's result broadcasts, and neither the success action nor the
     * error action changes anything here.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev137436.app217465.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.mivorio.dev137436.app217465.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Requires mounted external storage, a playlist and a valid index. Live streams are refused
     * with a toast naming the type, and so are ringtones on devices without telephony. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtoneForTrack(
            int trackIndex,
            int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                else
                    item = null;

                if (item != null) {
                    if (item.type.isLive()) {
                        String typeString = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeString), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev137436.app217465.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev137436.app217465.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev137436.app217465.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            String typeString = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeString), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class map to a name, and any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String typeString;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeString = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeString = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeString;
    }

    private CacheCheckTask cacheCheckTask;

    private CacheHelper cachePlaylistView;
    private String statusText;
    private SeekBar seekBar;

    /**
     * From API 23 the system write-settings right must be checked. Older versions are treated as
     * always allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * Each run flips the current-time view between visible and invisible. It is started while
     * paused and stopped, with the view made visible, on play, prepare, stop or onStop.
     */
    private RepeatingTask blinkHandler = new RepeatingTask(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeText != null) {
                if (blinkOn)
                    currentTimeText.setVisibility(View.VISIBLE);
                else
                    currentTimeText.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and time once, then reposts itself one second later for as long as the
     * service reports playing. A position of -1 shows "0:00". It posts on the seek bar when
     * present, and otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else
                        setCurrentTimeText("0:00");
                    if (audioService.isPlaying()) {
                        currentTimeText.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Does nothing unless the service is bound to this playlist. The title is rewritten only when
     * the cached title view is null, which playTrack and onStop arrange. The time is refreshed,
     * the one-second updater is scheduled while playing, and the buttons are updated.
     */
    private void updateNowPlayingUi()
    {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleText == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int seekPos = audioService.getPosition();
                if (seekPos != -1)
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                else
                    setCurrentTimeText("0:00");

                if (audioService.isPlaying()) {
                    if (currentTimeText != null) {
                        currentTimeText.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * While false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareMenuVisible = false;
    /**
     * Null when the refresh action is not wanted or the menu has not been created yet.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    /**
     * Remembers a request to show the action view made before the menu existed. It is saved with
     * the instance state and honoured in onCreateOptionsMenu.
     */
    private boolean startProgressWhenReady;
    /**
     * The values 1 to 4 serve both as context-menu group ids and as permission request codes, so
     * they must stay distinct from each other and from GROUP_TRACK_INFO.
     */
    protected static final int AUDIO_RINGTONE_SHARE = 4;

    /**
     * Expands the refresh item's action view, or records the request when the menu item is not
     * there yet.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * These flags gate both the context-menu entries and their handlers, and all start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    protected static final int AUDIO_RINGTONE_USE_AS_ALARM = 3;
    protected static final int AUDIO_RINGTONE_USE_AS_NOTIFICATION = 2;
    protected static final int AUDIO_RINGTONE_USE_AS_RINGTONE = 1;

    /**
     * Returns "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    private static boolean defaultEnabled = true;

    private TextView currentTimeText;
    protected static final int GROUP_TRACK_INFO = 6;

    /**
     * Play hands this playlist to the service and plays its current index, or 0 without a
     * playlist. Pause and stop send commands to the service. Prev and next go to the service only
     * while this playlist is playing, and otherwise just move the local index and redraw.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev137436.app217465.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev137436.app217465.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with a toast
                // announcing the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                // OFF, starting from OFF when there is no playlist or no mode.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
            }
        }
    }

    /**
     * Set when audioServiceConnection connects and nulled in onDestroy. It is not nulled on
     * disconnect.
     */
    @Nullable
    private AudioService audioService;
    /**
     * Tracked only by cacheServiceConnection's callbacks.
     */
    private boolean cacheServiceBound;
    @Nullable
    private AudioCacheService audioCacheService;
    /**
     * On connect, the service is stored, marked bound, and the UI refreshed, with blinking started
     * if this playlist is paused. If the service already holds a non-empty playlist that isSameAs
     * ours, the service's instance is adopted with its current index and state. If it holds an
     * empty or no playlist, ours is handed to it, and a different non-empty playlist is left
     * alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            updateNowPlayingUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null)
                    blinkHandler.start();
            }

            if (playlist != null && audioService != null) {
                Playlist service = audioService.getPlaylist();
                if (service != null && service.size() != 0) {
                    boolean isSamePlaylist = playlist.isSameAs(service);
                    if (isSamePlaylist) {
                        playlist = service;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.setPlaylist(service);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A pending refresh starts track 0 once the service is available.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared, so audioService keeps its last reference.
            audioServiceBound = false;
        }
    };
    /**
     * True from the bindService call until onStop unbinds, so onStart will not bind twice.
     */
    private boolean bindRequested = false;
    private boolean audioServiceBound = false;
    /**
     * On connect, the cache service is switched to this screen's own cache file.
     */
    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {

                @Override
                public void onServiceConnected(
                        ComponentName className,
                        IBinder service)
                {
                    audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                    cacheServiceBound = true;
                    audioCacheService.switchCache("Radio25439_cache.dat");
                }

                @Override
                public void onServiceDisconnected(ComponentName name)
                {
                    cacheServiceBound = false;
                    cachePlaylistView = null;
                }
            };

    private PlayerType podcastPreference = PlayerType.STREAM;

    private int displayRotation = -1;

    /**
     * statusText is recorded even when the view is missing, so saved state and the stop handling
     * see the latest title.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleText == null)
            trackTitleText = (TextView) findViewById(R.id.track_title);

        if (trackTitleText != null)
            trackTitleText.setText(text);
    }

    /**
     * The time view is looked up lazily and kept, which is also what blinkHandler and
     * progressUpdater use.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);

        if (currentTimeText != null)
            currentTimeText.setText(text);
    }

    private int toolbarColor;

    private SetRingtoneReceiver setRingtoneReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    @Nullable
    private TextView trackTitleText;

    /**
     * Ignores every broadcast unless this playlist is the one the service is playing. State
     * changes update the title, buttons, blinking and progress, and then redraw the list.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev137436.app217465.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.STATE");
                    intent.getIntExtra(
                            "com.mivorio.dev137436.app217465.extra.PLAYER_TYPE",
                            0);
                    // The STATE extra must name a PlaybackState constant, because valueOf throws
                    // otherwise.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the new now-playing text, shows pause, stops blinking
                        // and resets the progress to zero.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);

                            if (blinkHandler != null && currentTimeText != null) {
                                blinkHandler.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");

                            break;

                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkHandler != null)
                                blinkHandler.start();

                            break;

                        case Playing:
                            updateNowPlayingUi();

                            updatePlayPauseButtons(true);

                            if (blinkHandler != null && currentTimeText != null) {
                                blinkHandler.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }

                            break;

                        // The seek bar is looked up here if it is still null, so a stop resets it
                        // along with the time.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkHandler != null && currentTimeText != null) {
                                blinkHandler.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }

                            // After a stop, any real title is cleared to "", while a null status
                            // or the no_track placeholder is left as it is.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");

                            break;

                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev137436.app217465.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0, shown as the time for position 0.
                        int seekPos = intent.getIntExtra("com.mivorio.dev137436.app217465.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        int pos = intent.getIntExtra("com.mivorio.dev137436.app217465.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.mivorio.dev137436.app217465.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackText;
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track placeholder. Non-empty text is shown unless
                    // the service is stopped and a real title was already shown. In that case the
                    // title is blanked, keeping the cleared-after-stop state.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService == null || audioService.getState() != AudioService.PlaybackState.Stopped || statusText == null || statusText.equals(getString(R.string.no_track)))
                            trackText = nowPlayingText;
                        else
                            trackText = "";
                    } else
                        trackText = getString(R.string.no_track);

                    setTrackTitle(trackText);
                } else if ("com.mivorio.dev137436.app217465.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev137436.app217465.broadcast.ERROR".equals(action)) {
                    // Error messages from the service replace the track title.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    @Nullable
    private ImageButton playButton;
    @Nullable
    private ImageButton pauseButton;
    @Nullable
    private ImageButton stopButton;

    /**
     * Starts false, so the first blink run hides the time.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity on the main thread, so posted runnables reach the UI from loader
     * callbacks.
     */
    private final Handler uiHandler = new Handler();

}
