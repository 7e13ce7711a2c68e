/*
 * Shows a radio playlist in a RecyclerView and drives playback by binding to AudioService, while
 * download, delete and cache-status actions go to AudioCacheService. The activity keeps a working
 * copy of the playlist and reconciles it with the service's canonical copy whenever the service
 * connects or Radio25437_PlaylistManager broadcasts a loaded or expanded list. onCreate either
 * builds the list straight from resource arrays or asks the manager to load the saved JSON file;
 * onStart binds the service and registers three receivers, and onStop undoes both and may save the
 * file. Context-menu actions set sounds, share text, download or show a track-info dialog; the
 * sound actions pass through a write-settings and storage-permission chain that carries the chosen
 * row in pendingRequestCode and pendingTargetType. Track-info text, dialog scroll position and
 * refresh-spinner requests are fields saved in onSaveInstanceState and restored in onCreate, so
 * they survive recreation.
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
 * The activity is its own click listener for the transport buttons and also the adapter's
 * item-click and context-menu listener, so refreshTrackList passes this same instance to
 * PlaylistAdapter three times.
 */
public class Radio25437 extends MivorioActivity
        implements View.OnClickListener,
                    PlaylistAdapter.ItemClickListener,
                    PlaylistAdapter.ContextMenuListener
{
	private static boolean defaultEnabled = true;
	
	/**
	 * Static, so every instance shares it; isParentReachable is the only place that consults it,
	 * asking whether the "material" parent can be reached.
	 */
	private static ActivityNavigator activityNavigator = new ActivityNavigator();
	
	//region Member Variables
	private int toolbarColor;
	/**
	 * -1 means no colour has been chosen yet; onCreate replaces -1 with ThemeColors' default, and
	 * the share actions use its colour name as fallback text when no track text can be built.
	 */
	int themeColor = -1;
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	/**
	 * Working copy of the playlist, null until onCreate builds it or a PLAYLIST_LOADED or
	 * PLAYLIST_EXPANDED broadcast installs one; onServiceConnected may swap it for the service's
	 * own object when both are the same list.
	 */
	private Playlist playlist;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists so
     * onSaveInstanceState can store it; the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare
     * it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
	/**
	 * Together with pendingTargetType, -1 means no sound request is in progress; the pair carries
	 * the request code and the playlist index across the write-settings screen and the permission
	 * dialog, and each path that finishes or abandons a request resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTargetType = -1;
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so quick repeated shuffle or repeat toggles replace the
	 * visible text instead of queueing several toasts; it is created on first use.
	 */
	private Toast statusToast = null;
	/**
	 * Starting values only; applyColorTheme overwrites both from the toolbar theme or from the
	 * swatch text colour.
	 */
	private int textColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	
	/**
	 * Set in onServiceConnected and cleared in onDestroy; most uses test it for null first, either
	 * directly or through isPlayingThisPlaylist.
	 */
	private AudioService audioService;
	private CacheHelper cacheState;
	/**
	 * serviceBinding marks a bindService call whose connection has not arrived yet, so onStart
	 * does not bind twice; onStop unbinds when either flag is set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	/**
	 * Set through cacheServiceConnection; when it is null, the download and delete actions fall
	 * back to sending intents to AudioCacheService, while cancel-download does nothing.
	 */
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and dropped in onStop so a finished background pass does not touch the list after
	 * the activity stops.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * True when the resource arrays say the list must be expanded by the playlist manager; such a
	 * list is then loaded from, and saved to, its JSON file, and onRestart and onStop act only for
	 * it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or track-list refresh starts playback at index 0 and
	 * then clears it; onCreate sets it false.
	 */
	private boolean refreshOnStart;
	private boolean retainingConfig;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, and also when that item was removed;
	 * startRefreshSpinner then only records a request in startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * A spinner request made before the menu existed; onCreateOptionsMenu starts the spinner when
	 * it sees this set, and both spinner methods clear it once handled.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
	 * and is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * These four flags gate both the matching context-menu entries and their handlers in
	 * onContextItemSelected; the ringtone entry also needs hasNoPhone() to return true.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareVisible = false;
    /**
     * Toggled by each blinkTimer tick to alternate the elapsed-time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
	/**
	 * Created with the thread that constructs the activity, the main thread, so runnables posted
	 * to it from metadata callbacks run on the UI thread where dialogs may be touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation read from the default display in onCreate; stays -1 when no display object is
	 * returned.
	 */
	private int displayRotation = -1;
	//endregion
	
    //region - View controls -
	private TextView elapsedTextView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
    private SeekBar  seekBar;
    //endregion

    //region - Service Connection -
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cast succeeds only for a ServiceBinder; any other binder type throws
            // ClassCastException here.
            ServiceBinder localBinder = (ServiceBinder) binder;
            audioService = (AudioService) localBinder.serviceRef.get();
            serviceBound = true;

            // Refreshes title, elapsed time and buttons straight away; updateNowPlaying does
            // nothing unless the service is playing this same playlist.
            updateNowPlaying();

            // onStop stops the blink, so a reconnect while this list is paused starts it again.
            if (audioService != null && isPlayingThisPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            // Three cases decide which copy wins: an empty service receives this activity's list,
            // a service already holding the same list hands its object back to the activity and
            // adapter, and a service playing another list is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // Working copy has tracks, but canonical copy in service doesn't have any yet -
                    // add this activity's playlist to the service.
                    audioService.setPlaylist(playlist);
                    // Each hand-off of a playlist to the service in this file sets playerType to 3
                    // together with setPlaylist, and the play and bind intents carry the same
                    // value in their PLAYER_TYPE extra.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // Update the activity's working copy with the canonical version from the service.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // The adapter must show the very object the service advances, so highlighted
                    // rows follow the service's current index.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // Auto-start at index 0 happens once per connection that finds refreshOnStart set,
                // after the lists are reconciled so the service plays the right copy.
                if (refreshOnStart)
                {
                    playTrackAt(0);
                    refreshOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps its reference, and isPlayingThisPlaylist
            // and most other checks test audioService rather than serviceBound.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder localBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) localBinder.serviceRef.get();
            cacheBound = true;

            // Points the cache service at this activity's own data file, so cache entries for
            // these tracks are kept apart from those of other screens.
            audioCacheService.switchCache("Radio25437_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Also drops cacheState, but audioCacheService itself keeps its reference.
            cacheState = null;
        }
    };
    //endregion
	
	//region Command Routines
	
	private void requestStoragePermission(int requestCode, int targetType)
	{
		// Stored first because the rationale dialog and the system's permission result both arrive
		// later and read these fields instead of the method arguments.
		pendingRequestCode = requestCode;
		pendingTargetType = targetType;

	    int permissionCheck = ContextCompat.checkSelfPermission(this,
	            Manifest.permission.WRITE_EXTERNAL_STORAGE);

	    // Three outcomes: already granted runs the sound action at once; otherwise a rationale
	    // dialog or a direct system request follows, and the result comes back through
	    // onRequestPermissionsResult with the same request code.
	    if (permissionCheck != PackageManager.PERMISSION_GRANTED)
	    {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The rationale dialog asks first; OK sends the system request, while Cancel, any
                // other button or dismissing the dialog forgets the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingTargetType = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio25437.this,
                                            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTargetType = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTargetType = -1;
                            }
                        });
            }
            else
            {
                // requestCode equals pendingRequestCode here, so onRequestPermissionsResult can
                // match it and still find the playlist index in pendingTargetType.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
	    }
	    else
	    {
            // Successfully got the permission - go ahead and try again
            switch (requestCode)
            {
            // Maps the request code to a RingtoneManager type; for example RINGTONE_REQUEST_CODE
            // with targetType 4 sets playlist row 4 as the ringtone. A code outside the three
            // cases does nothing but still clears the pending pair below.
            case RINGTONE_REQUEST_CODE:
                setAsSound(targetType, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_REQUEST_CODE:
                setAsSound(targetType, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_REQUEST_CODE:
                setAsSound(targetType, RingtoneManager.TYPE_ALARM);
                break;
            }
            // The request finished synchronously, so nothing is left pending.
            pendingRequestCode = -1;
            pendingTargetType = -1;
	    }
	}

	/**
	 * maxAgeMSeconds limits how old the saved file may be: onCreate passes 0 while track info is
	 * shown or pending and one day (24*60*60*1000 = 86,400,000 ms) otherwise, and onRestart always
	 * one day. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
	 * PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAgeMSeconds)
	{
        // Ask the Playlist Manager service to load the saved playlist file, passing the maximum age it may have.
        Intent loadIntent = new Intent("com.mivorio.dev137436.app217465.Radio25437.PlaylistManager.action.LOAD",
                null, this, Radio25437_PlaylistManager.class);
        // The same file name is used by refreshPlaylistFromResource and savePlaylistFile, so load,
        // expand and save all work on one file.
        loadIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", "Radio25437_playlist.json");
        loadIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMSeconds);
        startService(loadIntent);
	}

	/**
	 * Clears the running task and the pending item at once, then posts the dialog work to handler
	 * so it runs on the main thread; onPrepareDialog also calls this directly with
	 * StreamStats.empty() for a live item whose url equals lastBadHtml.
	 */
	void showTrackInfo(final AudioItem item, final StreamStats stats)
	{
	    metadataTask = null;
	    pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // builds it again.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String lineSeparator = System.getProperty("line.separator");

                    // Without usable stream statistics the title is the item's own title and the
                    // stream section is empty, which makes onPrepareDialog hide that row.
                    if (stats == null || stats == StreamStats.empty())
                    {
                        trackInfoTitle    = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // A known song title is added after a blank line; for example an item
                        // titled "Station" with song "Tune" gives "Station", an empty line, then
                        // "Tune".
                        if (stats.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines joined by the platform line separator: online or
                        // offline status, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate, each formatted from a string resource.
                        trackInfoShoutcast = (stats.online != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    // Radio info carries no artist, album or year, so these are emptied and
                    // onPrepareDialog hides their rows instead of showing stale values from an
                    // earlier item.
                    trackInfoArtist   = "";
                    trackInfoAlbum    = "";
                    trackInfoYear     = "";
                    trackInfoDescription = item.description;
                    // New content opens at the top rather than at the offset of the previous item.
                    scrollPosition = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which copies the fields set above into the
                    // dialog's views.
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.url);
                }
            });
        }
	}
	
	/**
	 * The lookup has delivered, so the task is no longer running.
	 */
	void clearTrackInfo()
	{
	    // Unlike showTrackInfo, this leaves pendingItem set.
	    metadataTask = null;
	}

	/**
	 * New track details start the dialog at its top.
	 */
	void refreshTrackInfoViews()
	{
	    scrollPosition = 0;
	}

	/**
	 * The pending item has been answered.
	 */
	void resetTrackInfo()
	{
	    pendingItem = null;
	}

	/**
	 * Text for the track-info dialog rows; an empty or null value hides its row, except the title,
	 * which falls back to a placeholder. All six are saved in onSaveInstanceState and restored in
	 * onCreate.
	 */
	String trackInfoTitle,
	       trackInfoAlbum,     
	       trackInfoArtist,    
	       trackInfoYear,      
	       trackInfoShoutcast,
	       trackInfoDescription;
    /**
     * Vertical offset of the dialog's scroll view; onSaveInstanceState captures it only while the
     * dialog shows, and onPrepareDialog applies it after layout.
     */
    int scrollPosition;
	/**
	 * True from showTrackInfo until the dialog's OK button or cancel; onPrepareDialog fills the
	 * views only while it is set, and onCreate uses it to request a fresh playlist load.
	 */
	boolean showingTrackInfo;
	/**
	 * The running metadata lookup; cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared when a result is shown.
	 */
	Cancellable metadataTask;
	/**
	 * volatile, so a write made on any thread is visible to readers on other threads; hasNewHtml
	 * compares a url against it, and it is saved under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose details are being fetched; saved as a Parcelable, and when onCreate restores one
	 * it loads the playlist file with a maximum age of 0.
	 */
	AudioItem pendingItem;

	/**
	 * Builds the share or status line from one item and wraps it in the listening_to string. For
	 * title "Song", artist "Band", no album and year "1999" the inner text is "Song (Band, 1999)",
	 * and a remote item also gets a space and its url appended.
	 */
	private String buildNowPlayingText(AudioItem item)
    {
        String itemName = "";

        if (item != null) {
            itemName = item.title;
            // An untitled item falls back to its url, or to an empty string, and then skips the
            // details and url suffix entirely.
            if (itemName == null || itemName.length() <= 0) {
                if (item.url != null && item.url.length() > 0)
                    itemName = item.url;
                else
                    itemName = "";
            } else {
                String artistName = item.artist, albumName = item.album, yearName = item.year;
                boolean addArtist = artistName != null && artistName.length() > 0;
                boolean addAlbum = albumName != null && albumName.length() > 0;
                boolean addYear = yearName != null && yearName.length() > 0;
                // Details go in one pair of parentheses, separated by commas, in artist, album,
                // year order, using only the non-empty ones; with all three empty no parentheses
                // are added.
                if (addArtist || addAlbum || addYear)
                {
                    itemName += " (";
                    if (addArtist) {
                        itemName += artistName;
                        if (addAlbum)
                            itemName += ", " + albumName;
                        if (addYear)
                            itemName += ", " + yearName;
                    } else if (addAlbum) {
                        itemName += albumName;
                        if (addYear)
                            itemName += ", " + yearName;
                    } else if (addYear) {
                        itemName += yearName;
                    }

                    itemName += ")";
                }

                if (item.isRemote()) {
                    if (itemName.length() > 0)
                        itemName += " ";
                    itemName += item.url;
                }
            }
        }

        // A null item still produces the listening_to text, formatted with an empty name.
        itemName = getString(R.string.listening_to, itemName);

        return itemName;
    }

	private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastText)
	{
		// The local and service copies may be the same object after reconciliation; setting both
		// keeps them in step when they are distinct.
		Playlist localPlaylist = playlist;
        Playlist servicePlaylist = null;
        
        if (localPlaylist != null)
        	localPlaylist.shuffleMode = newMode;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
                servicePlaylist.shuffleMode = newMode;
		}
		
        // Remember the mode in the shared preferences as well.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app217465.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so a following getPlaylistMode already reads the
                // new value.
                editor.commit();
            }
        }
        
        // The options-menu entries pass null, so only the toolbar shuffle button announces the
        // change.
        if (toastText != null && toastText.length() > 0)
        	showToast(toastText);
	}
	//endregion
	
	//region Dialog Routines

    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText)
    {
        // Save the repeat mode in the service, the playlist and the shared preferences.
        if (audioService != null)
            audioService.setRepeatMode(newMode);

        // The service is updated only through its setRepeatMode call above; here the working
        // copy's field is set so the repeat button's next cycle reads the new mode.
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app217465.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

	/**
	 * Ids for Activity-managed dialogs: onCreateDialog builds each once, and onPrepareDialog runs
	 * before every showDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Permission request codes
	private static final int RINGTONE_REQUEST_CODE = 1;
	private static final int NOTIFICATION_REQUEST_CODE = 2;
	private static final int ALARM_REQUEST_CODE = 3;
	/**
	 * Kept apart from the three sound codes so onActivityResult can recognise the return from the
	 * write-settings screen; it is never passed to requestPermissions.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	// Context menu groups
	private static final int SUBMENU_GROUP_RINGTONE = 1;
	/**
	 * The group id picks the action in onContextItemSelected, while the item id carries the
	 * playlist position. onCreateContextMenu adds only the track-info, ringtone, notification,
	 * alarm and share groups.
	 */
	private static final int SUBMENU_GROUP_NOTIFICATION = 2;
	private static final int SUBMENU_GROUP_ALARM = 3;
	private static final int SUBMENU_GROUP_SHARE = 4;
	private static final int SUBMENU_GROUP_TRACK_INFO = 6;
	private static final int SUBMENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int SUBMENU_GROUP_DOWNLOAD = 12;
	private static final int SUBMENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int SUBMENU_GROUP_PLAY = 14;
	private static final int SUBMENU_GROUP_RESUME = 15;
	private static final int SUBMENU_GROUP_PAUSE = 16;
	private static final int SUBMENU_GROUP_STOP = 17;
	private static final int SUBMENU_GROUP_MARK_PLAYED = 18;
	private static final int SUBMENU_GROUP_DELETE_DOWNLOAD = 19;

    private boolean hasNewHtml(String html)
    {
        // True for any non-null url that differs from lastBadHtml; while lastBadHtml is null every
        // non-null url passes.
        return html != null && !html.equals(lastBadHtml);
    }

	private void showConfirmDialog(final String message,
			                       DialogInterface.OnClickListener listener,
			                       DialogInterface.OnCancelListener cancelListener)
	{
        // Both buttons share one listener, which tells them apart by the which argument;
        // dismissing with back or outside the dialog goes to cancelListener. Callers reset the
        // pending request in both the negative and cancel paths.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(android.R.string.ok, listener);
        dialogBuilder.setNegativeButton(android.R.string.cancel, listener);
        dialogBuilder.setOnCancelListener(cancelListener);
        dialogBuilder.create().show();
	}

	private boolean isPlayingThisPlaylist()
	{
		// Uses Playlist.isSameAs to decide whether the service is playing this activity's list;
		// service broadcasts and many controls are ignored or redirected when it is not.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean cachedFileExists(String uri)
	{
		// Asks the cache service for the local path of the url and tests that file on disk; false
		// when the cache service is not bound or the url is empty.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}
	//endregion

	@Override
    public final void onItemClick(int itemIndex)
    {
        // Negative positions, such as RecyclerView's -1 for a row no longer in the adapter, are
        // ignored.
        if (itemIndex >= 0)
        {
            playTrackAt(itemIndex);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

	@Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // An invalid position leaves the menu empty; otherwise every entry uses the row position
        // as its item id so onContextItemSelected can find the item again.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(SUBMENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry needs both the feature flag and hasNoPhone(); setAsSound checks
            // hasNoPhone() again before starting the service.
            if (ringtoneEnabled && hasNoPhone())
               menu.add(SUBMENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
               menu.add(SUBMENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
               menu.add(SUBMENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(SUBMENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio25437_activity_title);
	}
	
	@Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }
    
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from a string-array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return activityNavigator.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
    //region Activity Lifecycle
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Check which request we're responding to
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
		{
			// The user has returned from the system write-settings screen; if the permission is
			// now held and a request was pending, the storage check continues with the saved code
			// and row, otherwise the request is dropped.
			if (canWriteSettings())
			{
				// Continue with the desired operation.
				if (pendingRequestCode != -1 && pendingTargetType != -1)
				{
					requestStoragePermission(pendingRequestCode, pendingTargetType);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTargetType = -1;
			}
		}
		
		// super runs for every request code, including the one handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int viewId = v.getId();
			if (viewId == R.id.play)
			{
				// Play hands the whole list to the service and starts at the list's current index,
				// or at 0 when there is no list, so any row picked earlier with prev or next is
				// honoured.
				if (audioService != null)
				{
				    // Hand our playlist to the service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
					
					// The action string comes from the service and the explicit component from its
					// class, so the intent reaches that same service.
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev137436.app217465.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev137436.app217465.extra.PLAYER_TYPE", 3);
					startService(intent);

					// Analytics
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
                    // Pause and stop go to the service whatever list it is playing.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// When the service plays this list, it moves and plays; otherwise only the working
				// copy's cursor moves and the rows are redrawn, without starting playback.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
				else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (viewId == R.id.indicator_shuffle)
			{ // If shuffle button was clicked, immediately show toast indicating new shuffle mode state.
				// getPlaylistMode reads the saved preference first, so the toggle follows what was
				// last stored rather than only the list's field.
				Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{ // If currently playing sequentially, set to shuffle mode and announce this:
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{ // Set to sequential play mode and announce this:
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{ // If repeat-mode button was clicked, immediately show toast indicating new repeat mode state.
                // A missing list or mode counts as OFF; the button cycles OFF to ONE_TRACK to
                // ALL_TRACKS and back to OFF, announcing each step in a toast.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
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
                }
			}
		}
	}

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist position set in onCreateContextMenu; -1 skips the switch and
        // passes the item to super.
        final int itemIndex = item.getItemId();
        boolean consumed = false;

        if (itemIndex != -1)
        {
            // Assumed handled; only the default branch hands the item back to super.
            consumed = true;

            switch (item.getGroupId()) {
            case SUBMENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // Sound actions check write-settings first: with it, the storage check
                    // follows; without it, the settings screen opens and onActivityResult resumes
                    // the chain with the same code and row.
                    if (canWriteSettings()) {
                        requestStoragePermission(RINGTONE_REQUEST_CODE, itemIndex);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, itemIndex);
                    }
                }
                break;

            case SUBMENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(NOTIFICATION_REQUEST_CODE, itemIndex);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, itemIndex);
                    }
                }
                break;

            case SUBMENU_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(ALARM_REQUEST_CODE, itemIndex);
                    } else {
                        requestWriteSettingsPermission(ALARM_REQUEST_CODE, itemIndex);
                    }
                }
                break;

            case SUBMENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;

                    // Shares plain text built from the selected row; if that text is empty the
                    // theme colour name is used instead.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String itemText = buildNowPlayingText(audioItem);
                            if (itemText.length() == 0) {
                                itemText = getString(R.string.listening_to,
                                        ThemeColors.getColorName(this, themeColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, itemText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            // The progress dialog is what starts the lookup: onPrepareDialog reads pendingItem and
            // picks the task type for the item.
            case SUBMENU_GROUP_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                   }
                }
                break;

            // Live streams and non-downloadable items are skipped; a bound cache service is called
            // directly, otherwise an intent carries the url with AUTOPLAY true, and the direct
            // call's third argument takes the same true or false as that extra.
            case SUBMENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.url, false, true);
                        } else { // No bound cache service: ask it through an intent.
                            Intent downloadIntent = new Intent("com.mivorio.dev137436.app217465.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.mivorio.dev137436.app217465.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }

                        // Analytics
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case SUBMENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.url, false, false);
                        } else { // No bound cache service: ask it through an intent.
                            Intent downloadIntent = new Intent("com.mivorio.dev137436.app217465.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.mivorio.dev137436.app217465.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; there is no intent fallback for it.
            case SUBMENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.url);
                }
                break;

            // Play and resume both go through playTrackAt, which sets the list cursor and restarts
            // the service at that row.
            case SUBMENU_GROUP_PLAY:
                playTrackAt(itemIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case SUBMENU_GROUP_RESUME:
                playTrackAt(itemIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            // Acts only when the service plays this list and the chosen row is its current track;
            // other rows are left alone.
            case SUBMENU_GROUP_PAUSE:
                if (playlist != null && audioService != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())
                    &&  playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case SUBMENU_GROUP_STOP:
                if (playlist != null && audioService != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())
                    &&  playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // For the service's current track the play position is reset as well as the cached
            // progress; for other rows only the cached progress is zeroed, and that needs a bound
            // cache service. Rows are redrawn only when something changed.
            case SUBMENU_GROUP_MARK_PLAYED:
                if (playlist != null && audioService != null) {
                    boolean markStopped = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                    &&  playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        markStopped = true;

                        // If it's cached also, then set its progress to 0s:
                        if (audioCacheService != null) {
                            String itemId = playlist.getUrl(itemIndex);
                            audioCacheService.setProgress(itemId, 0);
                        }
                    } else if (audioCacheService != null) {
                        String itemId = playlist.getUrl(itemIndex);
                        audioCacheService.setProgress(itemId, 0);
                        markStopped = true;
                    }

                    if (markStopped) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case SUBMENU_GROUP_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.url);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev137436.app217465.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                consumed = false;
                break;
            }
        }

        // Unhandled groups and id -1 fall through to the superclass menu handling.
        if (!consumed) {
            consumed = super.onContextItemSelected(item);
        }

        return consumed;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Radio25437_activity_title);

        // Swap the radio controls layout into the ViewStub and inflate it.
        ViewStub playerControls = (ViewStub) findViewById(R.id.music_controls);
        // The stub takes the radio controls layout; if inflating yields no view, the stub is
        // hidden so it takes no space.
        if (playerControls != null) {
            playerControls.setLayoutResource(R.layout.radio_controls);
            playerControls.setInflatedId(View.NO_ID); // Don't use the parent id for our newly inflated controls.
            View controlsView = playerControls.inflate();
            if (controlsView == null)
                playerControls.setVisibility(View.GONE);
        }

        // The buttons exist only after the stub is inflated, which is why this lookup comes after
        // it.
        if (playButton == null)
            playButton  = (ImageButton) findViewById(R.id.play);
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
		// Fixed size lets RecyclerView skip relayout of itself when item content changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeColor == -1) {
			themeColor = ThemeColors.getDefaultColor(this);
		}

		boolean needMetadata = false;
		// Restores what onSaveInstanceState wrote under the same keys; a restored pending item
		// marks that metadata is still needed.
		if (savedInstanceState != null)
		{
	        showingTrackInfo =          savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml      =          savedInstanceState.getString("LastBad7Html");
			pendingItem      = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				needMetadata = true;
	        trackInfoTitle     =        savedInstanceState.getString("TrackInfoTitle");
	        trackInfoAlbum     =        savedInstanceState.getString("TrackInfoAlbum");
	        trackInfoArtist    =        savedInstanceState.getString("TrackInfoArtist");
	        trackInfoYear      =        savedInstanceState.getString("TrackInfoYear");
	        trackInfoShoutcast =        savedInstanceState.getString("TrackInfoShoutcast");
	        trackInfoDescription =      savedInstanceState.getString("TrackInfoDescription");
            scrollPosition = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText   = savedInstanceState.getString("StatusText");
	        // A restored title is shown again; setTrackTitle also stores it back in statusText.
	        if (statusText != null) {
	        	setTrackTitle(statusText);
	        }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        refreshOnStart = false;
		// When the manager is idle, an expandable list is loaded from its file and a plain list is
		// built from the resource arrays and shown at once; when the manager is busy, its
		// broadcast will deliver the list.
		if (!Radio25437_PlaylistManager.isLoadingOrExpanding(this))
		{
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio25437_track_types, R.array.Radio25437_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Maximum age 0 forces a fresh load while track info is open or pending; otherwise
                // a file up to one day old (86,400,000 ms) is accepted.
                startPlaylistLoad(showingTrackInfo || needMetadata ? 0 : 24*60*60*1000L);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id string is used by refreshPlaylistFromResource, so lists from either
                // path carry the same id.
                builder.id = "Radio25437/radio_playlist_217465_137436_25437";
                builder = builder.fromResources(this,
                		R.array.Radio25437_track_files, R.array.Radio25437_track_titles,
                		R.array.Radio25437_track_descriptions, R.array.Radio25437_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // The saved shuffle mode applies to the new list; repeat always starts OFF here.
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.className = this.getClass().getName();
                playlist = builder.build();

                refreshTrackList();
            }
		}
		else
		{
		    // Loading/expanding service was already running when we came here, so:
		    if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio25437_track_types, R.array.Radio25437_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show a spinner in the Options menu while the PlaylistManager runs, if we can.
            if (Radio25437_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
		}

		// Set up audio to stream through the music channel.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Start the ad manager on the content ad layout.
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the initial display rotation.
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// getDefaultDisplay can return null, so the rotation stays -1 in that case.
		Display display = wm.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

        // -1 tells applyColorTheme to take the text colour from the toolbar theme.
        applyColorTheme(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		case DIALOG_TRACK_INFO:
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Clearing the flag stops onSaveInstanceState and onCreate from bringing the
					// dialog back after recreation.
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			})
			.create();
			break;
		}

		case DIALOG_GETTING_TRACK_INFO:
		{
			// Indeterminate, because the lookup reports no progress; cancelling it also cancels
			// the lookup.
			ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// With no running task, cancelling only closes the dialog and leaves
					// pendingItem as it was.
					if (metadataTask != null)
					{
						metadataTask.cancel(true);
						metadataTask = null;
	                    pendingItem = null;
						// Removing the managed dialog makes the next showDialog build a fresh one.
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
			    }
			});
			dialog = progressDialog;
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// When visible, share is forced into the toolbar with its own icon; otherwise the item is
		// removed from the menu.
		if (shareVisible)
		{
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// The refresh item exists only for expandable lists; a spinner requested before the menu
		// existed starts now.
		if (needRefreshAction)
		{
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshSpinner();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops a lookup that could otherwise call back into this destroyed activity.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean done = false;

		switch (item.getItemId())
		{
			// Share text is chosen in order: the service's now-playing text (unless it is the
			// no_track string) plus the url of a remote item; else the working copy's current
			// item; else the theme colour name.
			case R.id.share:
			{
				String messageText = "";
				if (audioService != null && audioService.hasCurrentTrack())
				{
                    String itemName = audioService.getNowPlayingText();
					if (itemName != null && itemName.length() > 0 && !itemName.equals(getString(R.string.no_track)))
                    {
                        messageText = getString(R.string.listening_to, itemName);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (messageText.length() > 0)
                            messageText += " ";
                        messageText += currentItem.url;
                    }
				}
				else if (playlist != null)
				{
				    if (playlist.getCurrentIndex() != -1)
                        messageText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (messageText.length() == 0)
					messageText = getString(R.string.listening_to, ThemeColors.getColorName(this, themeColor));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(shareIntent);
				done = true;
				break;
			}

			case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
				done = true;
				break;
				
            // Saves the scroll position and player state before asking the manager to rebuild the
            // list from resources.
            case R.id.refresh:
            {
                savePlayerPreferences();
                refreshPlaylistFromResource();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                done = true;
                break;
            }
			// The shuffle entries leave done false, so the item also reaches
			// super.onOptionsItemSelected.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null /* messageString */);
				break;
				
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null /* messageString */);
				break;
							
			case R.id.repeat_mode_off:
				// Without a list the repeat entries are not consumed here and pass to super.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null /* messageString */);
					done = true;
				}
				break;
			
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null /* messageString */);
					done = true;
				}
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null /* messageString */);
					done = true;
				}
				break;
			
			// Shows a fixed toast and consumes the item.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				done = true;
				break;

			default:
				break;
		}

		if (done || super.onOptionsItemSelected(item))
		{
			return true;
		}

		return false;
	}

	@Override
    protected void onPause()
    {
        super.onPause();
        // Saves the list position, player state and current track each time the activity leaves
        // the foreground.
        savePlayerPreferences();
        retainingConfig = false;
    }

    /**
     * Set in onCreateDialog; null until the track-info dialog has been built once.
     */
    View trackInfoView;

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
		    // Views are filled only while the dialog should be showing and its layout has been
		    // inflated.
		    if (showingTrackInfo && trackInfoView != null) {
		        TextView text;
		        View heading, line;

		        // The title is always shown, with a placeholder when it is empty.
		        text = (TextView) trackInfoView.findViewById(R.id.title_text);
		        if (text != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        text.setText(trackInfoTitle);
                    else
                        text.setText(getString(R.string.track_has_no_title));
                }

                // Artist is only shown when known.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    // Heading, divider line and text change visibility together, and GONE removes
                    // them from layout so a hidden row leaves no gap.
                    heading = (View) trackInfoView.findViewById(R.id.artist_heading);
                    line = (View) trackInfoView.findViewById(R.id.artist_line);
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null)    line.setVisibility(View.VISIBLE);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    heading = (View) trackInfoView.findViewById(R.id.artist_heading);
                    line = (View) trackInfoView.findViewById(R.id.artist_line);
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null)    line.setVisibility(View.GONE);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

				// Album info is sometimes blank, so don't show if it is.
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    heading = (View) trackInfoView.findViewById(R.id.album_heading);
                    line = (View) trackInfoView.findViewById(R.id.album_line);
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null)    line.setVisibility(View.VISIBLE);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    heading = (View) trackInfoView.findViewById(R.id.album_heading);
                    line = (View) trackInfoView.findViewById(R.id.album_line);
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null)    line.setVisibility(View.GONE);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
				// Year is sometimes blank, so don't show if it is.
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    heading = (View) trackInfoView.findViewById(R.id.year_heading);
                    line = (View) trackInfoView.findViewById(R.id.year_line);
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null)    line.setVisibility(View.VISIBLE);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    heading = (View) trackInfoView.findViewById(R.id.year_heading);
                    line = (View) trackInfoView.findViewById(R.id.year_line);
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null)    line.setVisibility(View.GONE);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // This row holds the stream statistics from showTrackInfo, so it is only filled
                // for live items whose lookup returned stats.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    heading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null)    line.setVisibility(View.VISIBLE);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    heading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null)    line.setVisibility(View.GONE);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

				// Description is occasionally blank, so don't show if it is.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    heading = (View) trackInfoView.findViewById(R.id.description_heading);
                    line = (View) trackInfoView.findViewById(R.id.description_line);
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null)    line.setVisibility(View.VISIBLE);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out its text;
                        // scrolling sooner would have no height to move through.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, scrollPosition);
                                }
                            });
                        }
                    }
                } else {
                    heading = (View) trackInfoView.findViewById(R.id.description_heading);
                    line = (View) trackInfoView.findViewById(R.id.description_line);
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null)    line.setVisibility(View.GONE);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
		    // Starts the lookup that fits the item: a live stream gets MetadataTask on its url
		    // unless that url equals lastBadHtml, an asset gets AssetMetadataTask on an asset file
		    // descriptor, and anything else gets UrlMetadataTask on its url.
		    final AudioItem item = pendingItem;
		    if (item != null)
		    {
		        if (item.type.isLive())
		        {
		            if (hasNewHtml(item.url))
		            {
		                pendingItem = item;
	                    MetadataTask.TrackCallback callback = new Radio25437LoadListener(this, item);

	                    metadataTask = new MetadataTask(callback);
	                    ((MetadataTask)metadataTask).execute(item.url);
		            }
		            else
		            {
		                // A known-bad url opens the info dialog at once with empty stats instead
		                // of fetching again.
		                showTrackInfo(item, StreamStats.empty());
		            }
		        }
		        else
		        {
		            pendingItem = item;
	                TrackInfoCallback callback = new Radio25437TrackInfoCallback(this, item);

		            boolean success = false;
		            if (item.isAsset())
		            {
		                metadataTask = new AssetMetadataTask(callback);
		                try {
		                    String file = item.url;
		                    String folder = playlist != null ? playlist.folder : null;
		                    // Assets may live in the playlist's folder; for folder "music" and url
		                    // "a.mp3" the opened asset is "music/a.mp3".
		                    if (folder != null && !"".equals(folder))
		                        file = folder + "/" + file;
		                    ((AssetMetadataTask)metadataTask).execute(getAssets().openFd(file));
		                    success = true;
                        } catch (IOException e) {
                            e.printStackTrace();
		                }
		            }
		            else
		            {
		                metadataTask = new UrlMetadataTask(callback);
		                ((UrlMetadataTask)metadataTask).execute(item.url);
		                success = true;
		            }

		            // openFd failed, so no task is running. The dialog opens with the item's own
		            // title and description.
		            if (!success)
		            {
                        // openFd threw, so nothing is running; clearing the fields first keeps a
                        // later cancel from acting on a task that never started.
                        metadataTask = null;
	                    pendingItem = null;

		                if (handler != null) {
		                    handler.post(new Radio25437ShowInfoTask(this, item));
		                }
		            }
		        }
		    }
		    else if (handler != null)
		    {
                // With no item to look up, a toast task is posted instead.
                handler.post(new Radio25437ToastTask(this));
		    }
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override    
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The result carries no playlist row, so pendingTargetType supplies it; an empty
		// grantResults array means the request was cancelled and nothing is set.
		switch (requestCode)
		{
		case RINGTONE_REQUEST_CODE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTargetType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case NOTIFICATION_REQUEST_CODE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTargetType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case ALARM_REQUEST_CODE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTargetType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

        // Cleared after every result, including codes passed to super, so a stale row cannot be
        // reused.
        pendingRequestCode = -1;
        pendingTargetType = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

        // Only expandable lists are rechecked: an EXPANDED status rebuilds from resources, a SAVED
        // status loads the file with a one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio25437_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                refreshPlaylistFromResource();
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(24 * 60 * 60 * 1000L);
        }
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set here and cleared in onPause.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Only a non-null item is stored, so onCreate reads null back when no lookup was pending.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString ("LastBad7Html",         lastBadHtml);
        outState.putBoolean("ShowingTrackInfo",     showingTrackInfo);
        // The offset is read only while the dialog shows; otherwise the key is absent and
        // onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollPosition = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollPosition);
            }
        }
        outState.putString ("TrackInfoTitle",       trackInfoTitle);
        outState.putString ("TrackInfoAlbum",       trackInfoAlbum);
        outState.putString ("TrackInfoArtist",      trackInfoArtist);
        outState.putString ("TrackInfoYear",        trackInfoYear);
        outState.putString ("TrackInfoShoutcast",   trackInfoShoutcast);
        outState.putString ("TrackInfoDescription", trackInfoDescription);

        // These keys match the ones onCreate reads back.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();

        // The play mode is read from preferences again on each start.
        streamMode = PodcastPreferences.getPlayMode(this);
		
		// If we're not bound yet, bind to AudioService now.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
	        Intent intent = new Intent("com.mivorio.dev137436.app217465.audio.action.START",
                    null, this, AudioService.class);
	        intent.putExtra("com.mivorio.dev137436.app217465.extra.PLAYER_TYPE", 3);
	        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// If we haven't set up our AudioService broadcast receiver yet,
		// do it now - it will detect any changes in the AudioService's status.
		if (audioServiceReceiver == null)
		{
			// Each receiver is registered in onStart and unregistered in onStop; the null checks
			// stop a second registration when onStart runs again without a stop in between.
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app217465.broadcast.STATE_CHANGED");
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

		// If we haven't set up our SetRingtone broadcast receiver yet,
		// do it now - it will notify us if a new ringtone is set.
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app217465.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev137436.app217465.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

        // If we haven't set up our PlaylistManager broadcast receiver yet,
        // do it now - it will notify us when a playlist is loaded, saved or expanded.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app217465.Radio25437.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app217465.Radio25437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app217465.Radio25437.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app217465.Radio25437.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app217465.Radio25437.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Update our play button, track title, and time according to audio engine state
        updateNowPlaying();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();

        // Saves the expandable list unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio25437_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistFile();
		
		// Cancel the cache sync task and unbind from AudioService.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds even while a bind is still pending, since bindService has registered
		// serviceConnection either way.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister our broadcast receivers; onStart registers them again.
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

        // Dropping the cached title view makes updateNowPlaying set the title again after the next
        // start.
        trackTitleView = null;

        // Drop the cached SeekBar; it is looked up again when needed.
        seekBar = null;

        // Collapses the spinner and clears any deferred spinner request.
        stopRefreshSpinner();

        // onServiceConnected starts the blink again after onStart binds, if still paused.
        if (blinkTimer != null && elapsedTextView != null) {
            // The text is left visible so a stop during the invisible blink phase does not leave
            // it hidden.
            blinkTimer.stop();
            elapsedTextView.setVisibility(View.VISIBLE);
        }
	}

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // -1 means no background colour came with the swatch, so only the text colour is applied.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            // The background is set only if a LinearLayout with the music_controls id is found.
            LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControls != null) {
                playerControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
	
	@Override
	protected void setContentView()
	{
		// The whole screen uses the shared audio_main layout, into which onCreate swaps the radio
		// controls.
		setContentView(R.layout.audio_main);
	}
	//endregion
	
	//region Media Control Routines

	/** Receiver for broadcast messages sent from SetRingtoneService. */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();
            if ("com.mivorio.dev137436.app217465.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev137436.app217465.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /** Receiver for broadcast messages sent from PlaylistManager */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app217465.Radio25437.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the working copy is replaced: true when the service has no
                // list or holds the same list as the old working copy, so the new list should be
                // handed to it afterwards.
                boolean servicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                // Repeat mode carries over from the old working copy and shuffle from the saved
                // preference, since the loaded list brings its own values.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio25437_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode  = shuffleMode;

                    // Update canonical version of playlist in service.
                    Playlist serviceList = playlist;
                    if (audioService != null && serviceList != null)
                    {
                        // If the service's list does not match the new one but is the same list,
                        // the new list's cursor is realigned to the service's real current item,
                        // found by item first and then by url; a different list leaves the service
                        // alone.
                        boolean updateService = true;
                        Playlist oldList = audioService.getPlaylist();
                        if (oldList != null)
                        {
                            Playlist.prepare();
                            
                            if (!oldList.matches((Object)playlist))
			                {
                                if (oldList.isSameAs(serviceList))
                                {
								    // Example: the old list's index 2 no longer names the item the
								    // service plays, which is found at index 5 of the new list, so
								    // the new list's current index becomes 5; if it cannot be
								    // found, the index stays unchanged.
								    int position = oldList.getCurrentIndex();
								    if (position == -1 || !AudioItem.areSame(oldList.getItem(position),
                                                                       audioService.getCurrentItem()))
								    {
								        // Find the service's current item in the new list.
                                        AudioItem item = audioService.getCurrentItem();
                                        if (item != null)
                                        {
                                            position = serviceList.indexOf(item);
                                            if (position == -1)
                                                position = serviceList.indexOf(item.url);
                                        }
                                        else
                                        {
                                            position = -1;
                                        }
                                    }

                                    if (serviceList.isValidIndex(position))
                                        serviceList.setCurrentIndex(position);
                                }
                                else
                                {
                                    updateService = false;
                                }
                            }

                            // Carry the service's player state over to the new list.
                            if (updateService)
                                serviceList.state = audioService.getState();
                        }

                        // Make sure AudioService's state is up to date:
                        if (updateService)
                        {
                            audioService.setPlaylist(serviceList);
                            audioService.playerType = 3;
                        }
                    }

                    // The loaded list is shown and written back to the file.
                    refreshTrackList();
                    savePlaylistFile();

                    if (servicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // A paused service playing this list resumes the blink, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist()
                    &&  audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ("com.mivorio.dev137436.app217465.Radio25437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Couldn't load the saved playlist file, so start a background Expand operation.
                refreshPlaylistFromResource();
            }
            else if ("com.mivorio.dev137436.app217465.Radio25437.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same reconciliation as PLAYLIST_LOADED, but no file save follows here because
                // the expand request asked the manager to save via SAVE_AFTER_EXPANDING.
                boolean servicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio25437_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode  = shuffleMode;

                    // Update canonical version of playlist in service.
                    Playlist serviceList = playlist;
                    if (audioService != null && serviceList != null)
                    {
                        boolean updateService = true;
                        Playlist oldList = audioService.getPlaylist();
                        if (oldList != null)
                        {
                            Playlist.prepare();
                            
							if (!oldList.matches((Object)playlist))
							{
                                if (oldList.isSameAs(serviceList))
                                {
								    int position = oldList.getCurrentIndex();
								    if (position == -1 || !AudioItem.areSame(oldList.getItem(position),
                                                                       audioService.getCurrentItem()))
								    {
								        // Find the service's current item in the new list.
                                        AudioItem item = audioService.getCurrentItem();
                                        if (item != null)
                                        {
                                            position = serviceList.indexOf(item);
                                            if (position == -1)
                                                position = serviceList.indexOf(item.url);
                                        }
                                        else
                                        {
                                            position = -1;
                                        }
                                    }

                                    if (serviceList.isValidIndex(position))
                                        serviceList.setCurrentIndex(position);
                                }
                                else
                                {
                                    updateService = false;
                                }
                            }

                            // Carry the service's player state over to the new list.
                            if (updateService)
                                serviceList.state = audioService.getState();
                        }

                        // Make sure AudioService's state is up to date:
                        if (updateService)
                        {
                            audioService.setPlaylist(serviceList);
                            audioService.playerType = 3;
                        }
                    }

                    refreshTrackList();

                    if (servicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager returned no list.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev137436.app217465.Radio25437.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev137436.app217465.Radio25437.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra(
                        "com.mivorio.dev137436.app217465.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /** Receiver for broadcast messages sent from AudioCacheService; it does nothing here. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /** Receiver for broadcast messages sent from the AudioService */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every service event is ignored unless the service plays this activity's list.
            if (isPlayingThisPlaylist())
            {
                if ("com.mivorio.dev137436.app217465.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.STATE");
                    int    type = intent.getIntExtra("com.mivorio.dev137436.app217465.extra.PLAYER_TYPE", 0);

                    // The STATE extra must hold a PlaybackState name; valueOf throws for a missing
                    // or unknown one.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {

                        // Stopped resets the seek bar and time, shows the play button, ends the
                        // blink and blanks the title unless it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setElapsedText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && elapsedTextView != null) {
                                blinkTimer.stop();
                                elapsedTextView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;

                        // Preparing shows the new title and the pause button and resets the
                        // position to 0:00 before playback begins.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && elapsedTextView != null) {
                                blinkTimer.stop();
                                elapsedTextView.setVisibility(View.VISIBLE);
                            }

                            // Reset track position
                            if (seekBar != null)
                                seekBar.setProgress(0);

                            // Display time in MM:SS form
                            setElapsedText("0:00");
                            break;

                        case Playing:
                            updateNowPlaying();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && elapsedTextView != null) {
                                blinkTimer.stop();
                                elapsedTextView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows the play button and starts the blink, which Playing,
                        // Stopped, Preparing and onStop stop again.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null)
                                blinkTimer.start();
                            break;
                    }

                    // Rows are redrawn after every state change so per-row status icons follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.mivorio.dev137436.app217465.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Without a seek bar only the elapsed text is updated; with one, both follow
                    // the broadcast position.
                    if (seekBar == null)
                    {
                        int seekPos = intent.getIntExtra("com.mivorio.dev137436.app217465.extra.SEEK_POSITION", 0);

                        // Display time in MM:SS form
                        setElapsedText(TimeFormatter.format(seekPos));
                    }
                    else
                    {
                        int seekPos = intent.getIntExtra("com.mivorio.dev137436.app217465.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);

                        // Display time in MM:SS form
                        setElapsedText(TimeFormatter.format(seekPos));
                    }
                }
                else if ("com.mivorio.dev137436.app217465.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String newText = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; while stopped, a title other than no_track
                    // is blanked instead.
                    if (newText == null || newText.length() == 0)
                        newText = getString(R.string.no_track);
                    else
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                    &&  statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        newText = "";
                    }
                    setTrackTitle(newText);
                }
                else if ("com.mivorio.dev137436.app217465.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.mivorio.dev137436.app217465.broadcast.ERROR".equals(action))
                {
                    // Error messages from the service replace the track title.
                    String error = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * The activity field must be set before execute, since doInBackground reads its playlist and
     * services on a background thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Radio25437 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
	            // Both cache preferences are read once per pass rather than once per row.
	            boolean prefCache    = CacheSettings.isCacheEnabled();
	            boolean prefDownload = CacheSettings.isDownloadEnabled();

	            if (activity.audioService != null)
	            {
	                Playlist servicePlaylist;
	            	servicePlaylist = activity.audioService.getPlaylist();

                    AudioItem playingItem;
	                // When the service plays another list, playingItem is an empty item, so no row
	                // counts as the one being listened to.
	                boolean playingThisList = activity.playlist.isSameAs(servicePlaylist);
                    if (playingThisList)
                        playingItem = activity.audioService.getCurrentItem();
                    else
                        playingItem = AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop also stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++)
	    			{
	    	    		AudioItem item = activity.playlist.getItem(i);
	                    if (item != null)
	    	    		{
	                        String fromPath = item.url;
	                        boolean listeningTo = item.isSameAs(playingItem);

	    	    			CacheItem cacheItem;
	    	    			if (activity.audioCacheService.hasItem(fromPath))
	    	    			{
                                cacheItem = activity.audioCacheService.getCacheItem(fromPath);
	                            boolean downloaded = cacheItem.downloaded;
	                            // A row marked downloaded loses that mark when caching is off or
	                            // its cached file is gone.
	                            if (downloaded
	                            && !(prefCache && activity.cachedFileExists(fromPath)))
	                            {
	                                activity.audioCacheService.setDownloaded(fromPath, false);
	                                changed = true;
	                            }

	                            CacheItem.CacheState status = cacheItem.state;
	                            // Queued rows start downloading when downloads are enabled and the
	                            // item is downloadable and not live; otherwise a row still marked
	                            // playing or streaming that is not the current track is reset to
	                            // STOPPED.
	                            if (prefDownload && status == CacheItem.CacheState.QUEUED)
	                            {
		                            if (item.isDownloadable() && !item.type.isLive())
			                            activity.audioCacheService.startDownload(item.url, false, false);
	                            }
	                            else
	                            if ((status == CacheItem.CacheState.PLAYING
	                              || status == CacheItem.CacheState.STREAMING)
	                            && (!playingThisList || !listeningTo))
	                            {
	                            	activity.audioCacheService.setStatus(fromPath, CacheItem.CacheState.STOPPED);
	                                changed = true;
	                            }
	    	    			}

	                        // The current track's status follows the service: STREAMING or PLAYING
	                        // while playing, PAUSED while paused.
	                        if (playingThisList && listeningTo) {
                                if (activity.audioService.isPlaying()) {
	                                if (activity.audioService.isStreaming()) {
	    	                            activity.audioCacheService.setStatus(fromPath, CacheItem.CacheState.STREAMING);
	    	                            changed = true;
	                                } else {
	    	                            activity.audioCacheService.setStatus(fromPath, CacheItem.CacheState.PLAYING);
	    	                            changed = true;
	                                }
	                            } else
	                            if (activity.audioService.isPaused()) {
	                            	activity.audioCacheService.setStatus(fromPath, CacheItem.CacheState.PAUSED);
	                	            changed = true;
	                            }
	                        }
	    	    		}
	    			}
	            }
	            else
	            {
                    // Without a service only the downloaded marks are checked.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
	    			{
	    	    		AudioItem item = activity.playlist.getItem(i);
	                    if (item != null)
	    	    		{
	                        String fromPath = item.url;
	    	    			CacheItem cacheItem;
	    	    			if (activity.audioCacheService.hasItem(fromPath))
	    	    			{
                                cacheItem = activity.audioCacheService.getCacheItem(fromPath);
	                            boolean downloaded = cacheItem.downloaded;
	                            if (downloaded
	                            && !(prefCache && activity.cachedFileExists(fromPath)))
	                            {
	                                activity.audioCacheService.setDownloaded(fromPath, false);
	                                changed = true;
	                            }
	    	    			}
	    	    		}
	    			}
	            }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled()
        {
        }
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            // Rows are redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
            	RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
	//endregion

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            // Runs once per second while the service is playing and stops rescheduling itself as
            // soon as it is not.
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int position = audioService.getPosition();
                // -1 from getPosition means no position, shown as 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    // Display time in MM:SS form
                    setElapsedText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setElapsedText("0:00");
                }

                // The next tick is posted on the same view that was updated.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                int position = audioService.getPosition();
                if (position != -1)
                    setElapsedText(TimeFormatter.format(position));
                else
                    setElapsedText("0:00");

                if (audioService.isPlaying())
                    elapsedTextView.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private void updateNowPlaying()
    {
        // Only the service's playback of this list is reflected; otherwise the display is left as
        // it is.
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack()) {
                // The title is set only when the title view has been dropped, as after onStop or
                // playTrackAt, so a title set by a broadcast is not overwritten.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                if (position != -1)
                    setElapsedText(TimeFormatter.format(position));
                else
                    setElapsedText("0:00");

                // Starts the once-per-second progress loop while playing.
                if (audioService.isPlaying() && elapsedTextView != null)
                    elapsedTextView.postDelayed(progressUpdater, 1000);
            } else {
                setElapsedText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
	
	private static String getAnalyticsEvent()
    {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

	private void refreshPlaylistFromResource()
	{
		// The manager receives a new list with only id, modes and class name set; the intent
		// extras name the resource arrays it fills that list from, and the result comes back as a
		// PLAYLIST_EXPANDED broadcast.
		Intent pmIntent = new Intent("com.mivorio.dev137436.app217465.Radio25437.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio25437_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio25437/radio_playlist_217465_137436_25437";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        // The list is handed over through a static setter before startService, so the manager
        // already holds it when the intent arrives.
        Radio25437_PlaylistManager.setPlaylist(builder.build());

        pmIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILES_RES_ID", R.array.Radio25437_track_files);
		pmIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio25437_track_titles);
		pmIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio25437_track_descriptions);
		pmIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio25437_track_types);
		pmIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", "Radio25437_playlist.json");
		// Asks the manager to write the expanded list to the same JSON file used by load and save.
		pmIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(pmIntent);

		// Shows the spinner now if the refresh item exists, otherwise when the menu is next
		// created.
		startRefreshSpinner();
	}

	/** Asks the Playlist Manager service to save the current playlist to its file. */
	private void savePlaylistFile()
	{
		Intent saveIntent = new Intent("com.mivorio.dev137436.app217465.Radio25437.PlaylistManager.action.SAVE",
				null, this, Radio25437_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", "Radio25437_playlist.json");
		// The list is set on the manager before the intent starts it, so the save works on the
		// current working copy.
		Radio25437_PlaylistManager.setPlaylist(playlist);
		startService(saveIntent);
	}

	/** Hands the playlist to the list adapter and restores the saved scroll position. */
    private void refreshTrackList()
    {
        // If the adapter hasn't been attached yet, set it up:
        if (recyclerView != null)
        {
            // The adapter is created once with this activity as its listeners; later calls only
            // swap the list so scroll state and views are kept.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter
                        (this, this, this, playlist, R.layout.audio_list_row_radio25437));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                    // Restores the first fully visible row saved by savePlayerPreferences,
                    // defaulting to 0.
                    int listIndex = prefs.getInt("listIndex", 0);
                    if (layoutManager != null)
                        layoutManager.scrollToPosition(listIndex);
            }

            if (refreshOnStart && playlist != null && audioService != null)
            {
                boolean appPlaylist = playlist.isSameAs(audioService.getPlaylist());

                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different list; a pause on this list is left as it is.
                if (audioService.isStopped() || audioService.isPaused() && !appPlaylist)
                    playTrackAt(0);

                refreshOnStart = false;
            }
        }
    }

    /** Returns the saved shuffle mode, else that of the playlist or the service, else sequential. */
    private Playlist.ShuffleMode getPlaylistMode()
    {
    	SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app217465.AudioActivity", Context.MODE_PRIVATE);
    	String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
    	// valueOf throws for a stored name that is not a ShuffleMode constant; without a stored
    	// value the list's mode is used, then the service's, then SEQUENTIAL.
    	Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    	if (mode == null)
    	{
	    	if (playlist != null)
	    		mode = playlist.shuffleMode;
	    	else if (audioService != null)
	    		mode = audioService.getShuffleMode();
	    	else
	    		mode = Playlist.ShuffleMode.SEQUENTIAL;
    	}
    	return mode;
    }

	/** Shows a short status toast, reusing a single Toast instance. */
	private void showToast(String statusText)
	{
		// Empty text shows nothing.
		if (statusText != null && statusText.length() > 0)
		{
			if (statusToast == null)
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (statusToast != null)
			{
				statusToast.setText(statusText);
				statusToast.show();
			}
		}
	}

	private void applyColorTheme(int foregroundColor)
    {
        // Apply text color for general-purpose text
        if (foregroundColor == -1) {
            // With -1 the colour comes from the toolbar theme; if that theme attribute is absent,
            // textColor keeps its previous value.
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
            }
        } else {
            textColor = foregroundColor;
        }

        accentColor = textColor;
        // accentColor defaults to the text colour and is replaced by the theme's accent when the
        // toolbar theme resolves.
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarThemeId), textColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN replaces the icon's pixels with the colour while keeping its shape.
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }

        TextView elapsedTime = (TextView) findViewById(R.id.time_current);
        if (elapsedTime != null) {
            elapsedTime.setTextColor(textColor);
        }

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

	/**
	 * Asks SetRingtoneService to use the given playlist item as a ringtone, notification or alarm sound.
	 * @param position Index of the item in the playlist.
	 * @param type Which type you wish to set, as defined in RingtoneManager
	 */
	private void setAsSound(final int position, final int type)
	{
		// Checks run in order: external storage mounted, a playlist present, a valid row, not a
		// live stream, and for ringtones hasNoPhone() returning true; each failure shows a toast
		// naming the problem.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
                AudioItem item = null;
                if (playlist.isValidIndex(position))
		        	item = playlist.getItem(position);

				if (item != null)
				{
					if (item.type.isLive())
					{
						Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                          getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasNoPhone() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
					}
                    else
					{
						// SetRingtoneService gets the item, the playlist's folder and the
						// RingtoneManager type; its outcome is broadcast to SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev137436.app217465.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev137436.app217465.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev137436.app217465.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setElapsedText(String text)
	{
		// The view is looked up only when not cached; before the controls exist the text is
		// dropped.
		if (elapsedTextView == null)
			elapsedTextView = (TextView) findViewById(R.id.time_current);
		if (elapsedTextView != null)
			elapsedTextView.setText(text);
	}

    private void setTrackTitle(String statusAnnouncementText)
    {
        // The text is recorded even when no view is found, so onSaveInstanceState still saves it.
        statusText = statusAnnouncementText;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(statusAnnouncementText);
    }
	
	private void playTrackAt(int positionInList)
	{
	    // The list cursor moves first, but the item to play is read from the adapter; with no
	    // adapter item or no service nothing plays.
	    if (playlist != null)
		    playlist.setCurrentIndex(positionInList);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem audioItem = null;
        if (adapter != null)
            audioItem = (AudioItem) adapter.getItem(positionInList);
        if (audioItem != null) {
            if (audioService != null) {
                // Hand our playlist to the service.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // Send a command to AudioService to start playing the new track.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The service receives both the list and the row index, so it plays exactly the
                // row the user chose.
                intent.putExtra("com.mivorio.dev137436.app217465.extra.TRACK_INDEX", positionInList);
                startService(intent);

                // Forget the cached track title view so it is looked up again.
                trackTitleView = null;

                // Bind to the service if we aren't bound yet; otherwise refresh the display.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateNowPlaying();
                }
            }
        }
    }

    private String getSoundTypeName(int type)
    {
        String typeName = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                // Only the ringtone, notification and alarm types are valid; any other value
                // throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

	private void startRefreshSpinner()
	{
		// Expanding the refresh action view shows its progress; without the item the request waits
		// in startProgressWhenReady.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		// Clears a deferred request too, so a later menu creation does not start the spinner.
		startProgressWhenReady = false;
	}

	/** Blink the elapsed time around while paused. */
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable()
    {
        // Each tick flips the elapsed view between visible and invisible; nothing happens before
        // that view has been found.
        public void run() {
            if (elapsedTextView != null)
            {
                if (blinkVisible)
                    elapsedTextView.setVisibility(View.VISIBLE);
                else
                    elapsedTextView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

	private void savePlayerPreferences()
	{
        if (layoutManager != null)
        {
            // -1, meaning no row is fully visible, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            // Save the list position and player state in the activity's preferences.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state is stored by enum name along with the current index.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
	}

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only when the service plays this list, whatever the caller
        // passed; exactly one of play and pause is visible.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
	//endregion

    private boolean canWriteSettings()
	{
		// From API 23 writing system settings needs a separate grant; earlier versions always
		// allow it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasNoPhone()
	{
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Returns true when there is no telephony service or when it reports a phone type other
		// than PHONE_TYPE_NONE.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

    private void requestWriteSettingsPermission(final int requestCode, final int targetType)
	{
		// Stored before the dialog so onActivityResult can resume the same request after the
		// settings screen closes.
		pendingRequestCode = requestCode;
		pendingTargetType = targetType;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTargetType = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system write-settings screen for this app's package; the
						// result returns to onActivityResult under WRITE_SETTINGS_REQUEST_CODE.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev137436.app217465"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						break;
					default:
						pendingRequestCode = -1;
						pendingTargetType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
        {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTargetType = -1;
			}
		});
	}
}
