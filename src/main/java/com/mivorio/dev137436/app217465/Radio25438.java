/*
 * Shows a radio playlist in a RecyclerView and drives a separately bound AudioService for playback
 * and an AudioCacheService for downloads, keeping the list, title, time text and play/pause
 * buttons in step with them. The playlist is either built straight from resource arrays or loaded
 * and expanded by Radio25438_PlaylistManager, which hands it back through a static getter and
 * reports progress by broadcasts handled in PlaylistManagerReceiver. onStart binds the audio
 * service and registers three receivers, and onStop saves, unbinds and unregisters them. Track
 * info goes through managed dialogs: a context-menu choice stores pendingTrack and shows a
 * progress dialog, onPrepareDialog starts a lookup, and showTrackInfo swaps in the info dialog.
 * Setting a ringtone passes a write-settings check and a storage-permission check, and the request
 * code and row are kept in fields between the steps.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio25438 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

  /**
   * Ids for the legacy showDialog, onCreateDialog and onPrepareDialog trio: 2 is the finished info
   * dialog and 3 is the spinner shown while a lookup runs.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * These are context-menu group ids. onCreateContextMenu puts the row position in the item id, so
   * onContextItemSelected reads the action from getGroupId and the row from getItemId. They must
   * stay distinct because they are switch labels.
   */
  private static final int MENU_RINGTONE = 1;
  private static final int MENU_NOTIFICATION = 2;
  private static final int MENU_ALARM = 3;
  private static final int MENU_SHARE = 4;
  private static final int MENU_TRACK_INFO = 6;
  private static final int MENU_DOWNLOAD_THEN_PLAY = 11;
  private static final int MENU_DOWNLOAD = 12;
  private static final int MENU_CANCEL_DOWNLOAD = 13;
  private static final int MENU_STREAM = 14;
  private static final int MENU_RESUME = 15;
  private static final int MENU_PAUSE = 16;
  private static final int MENU_STOP = 17;
  private static final int MENU_RESET_PROGRESS = 18;
  private static final int MENU_DELETE = 19;

  /**
   * Request codes 1 to 3 are both permission request codes and values of pendingPermissionRequest,
   * mapped back to a RingtoneManager type. 50 is the activity-result code for the system
   * write-settings screen and sits apart from that range.
   */
  private static final int MY_PERMISSIONS_REQUEST_SET_RINGTONE = 1;
  private static final int MY_PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
  private static final int MY_PERMISSIONS_REQUEST_SET_ALARM = 3;
  private static final int MY_PERMISSION_REQUEST_SET_SETTING = 50;

  /**
   * Debug switch; its value is fixed where it is declared.
   */
  private static boolean sDebugFlag = true;
  private static ActivityNavigator parentChecker = new ActivityNavigator();
  /**
   * -1 means not chosen yet; onCreate replaces it with ThemeColors' default. It names the colour
   * used in the fallback share text.
   */
  int accentColor = -1;
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing so it can be saved
   * and restored. The Stopped and now-playing handlers compare it with the no_track string.
   */
  private String statusText;
  /**
   * -1 means no ringtone request is pending. The two fields are set together before a dialog or
   * permission prompt and reset together once it is answered, declined or cancelled.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPermissionItem = -1;
  /**
   * Reloaded from PodcastPreferences on every onStart.
   */
  private PlayerType playbackMode = PlayerType.STREAM;
  private Toast statusToast = null;
  /**
   * Default tint for the control icons and text until applyThemeColor replaces it;
   * toolbarTintResolved starts equal and is then derived from the toolbar theme.
   */
  private int toolbarTint = 0xDFFFFFFF;
  private int toolbarTintResolved = 0xDFFFFFFF;
  /**
   * While one of these flags is false, the matching context-menu entry is not added and a
   * selection from that group does nothing, though it still counts as handled.
   */
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareMenuEnabled = false;
  /**
   * Cached contents of the track-info dialog. onPrepareDialog copies them into the views and hides
   * any section whose text is null or empty. They go into the saved state bundle so the dialog can
   * be refilled after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being looked up. onSaveInstanceState keeps it, and a restored non-null
   * value makes onCreate load the playlist with a max age of 0.
   */
  AudioItem pendingTrack;
  /**
   * True from the moment showTrackInfo posts the dialog until the user taps OK or cancels it.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  /**
   * Running lookup, cancelled when the progress dialog is cancelled and in onDestroy.
   */
  Cancellable trackInfoTask;
  /**
   * A live item whose url equals this value skips the network lookup and shows empty stream stats.
   * It is saved under the key LastBad7Html, and volatile makes a write from another thread visible
   * to reads on the UI thread.
   */
  volatile String lastBadHtml;
  private boolean shareActionVisible = false;
  /**
   * Set from Playlist.isExpandable over the track types and files. It decides whether the playlist
   * goes through the manager service, whether onStop saves it and whether onRestart reloads it.
   */
  private boolean playlistExpandable;
  /**
   * When true, index 0 is played on the first service connection or adapter setup that finds the
   * audio service. onCreate sets it to false.
   */
  private boolean needsInitialTrack;
  /**
   * Set when a non-configuration instance is retained and cleared in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView trackList;
  protected LinearLayoutManager layoutManager;
  /**
   * Set only in onCreateOptionsMenu while needRefresh is true. showRefreshAction sets
   * progressStartPending when this is still null, and the menu callback expands the item later.
   */
  private MenuItem refreshMenuItem;
  private boolean progressStartPending;
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheItem.CacheState connectionState;
  private CacheStatusTask cacheTask;
  private SeekBar seekBar;
  private TextView trackTitleView;
  private TextView timeCurrentView;
  /**
   * Controls whether the refresh item stays in the options menu; saved and restored with the
   * instance state.
   */
  private boolean needRefresh;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * On connect, fetches the AudioService from the binder and reconciles playlists. If the service
   * has none or an empty one, it gets this activity's list. If the service holds one that isSameAs
   * ours, the activity adopts the service's copy so its index and state are shown. Any other
   * playlist in the service is left alone.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder binder) {
      ServiceBinder sb = (ServiceBinder) binder;
      // The reference can give back null; every use below checks audioService first.
      audioService = (AudioService) sb.serviceRef.get();
      serviceBound = true;
      updateNowPlaying();
      if (audioService != null) {
        // A service paused on this playlist makes the elapsed time blink. The blinker is stopped
        // again on Preparing, Playing, Stopped and in onStop.
        if (isPlayingThisPlaylist()) {
          if (audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      }
      if (playlist != null && audioService != null) {
        Playlist loaded = audioService.getPlaylist();
        if (loaded == null || loaded.size() == 0) {
          // No playlist is loaded into audio service. Use activity's.
          audioService.setPlaylist(playlist);
          // Every setPlaylist call in this class is followed by playerType = 3.
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        } else if (playlist.isSameAs(loaded)) {
          // activity needs to pick up changes to audio service loaded playlist.
          playlist = loaded;
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          // The adapter is swapped as well so the rows draw the adopted playlist.
          PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(loaded);
          }
        }
        // Done after reconciliation so playTrack hands the final playlist to the service.
        if (needsInitialTrack) {
          playTrack(0);
          needsInitialTrack = false;
        }
      }
    }

    // Only the flag drops; audioService keeps its reference until onDestroy clears it.
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };
  /**
   * Once connected, the cache service is pointed at this activity's own cache file, so its entries
   * are kept apart from other lists'.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder binder) {
      ServiceBinder sb = (ServiceBinder) binder;
      cacheService = (AudioCacheService) sb.serviceRef.get();
      cacheBound = true;
      cacheService.switchCache("Radio25438_cache.dat");
    }

    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      connectionState = null;
    }
  };
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private int rotation = -1;
  private AudioService audioService;
  private boolean serviceBound = false;
  /**
   * True from the bindService call onward, even before onServiceConnected. It stops onStart from
   * binding twice and lets onStop unbind a bind that has not connected yet.
   */
  private boolean bindRequested = false;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private boolean blinkVisible = false;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Created with the no-argument constructor, so it posts to the looper of the thread that built
   * the activity. Lookup callbacks use it to move dialog work there.
   */
  private final Handler handler = new Handler();
  /**
   * Each run sets the time view to the state recorded in blinkVisible and then flips it, so
   * successive runs alternate visible and invisible. Runs with no time view change nothing.
   */
  private RepeatingTask blinker = new RepeatingTask(new Runnable() {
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
  /**
   * Copies the service position into the seek bar and time text once, then posts itself again one
   * second later only while the service reports playing. The loop therefore ends on its own after
   * a pause or stop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService == null) {
        return;
      }
      if (seekBar != null) {
        int startTime = audioService.getPosition();
        // -1 means no position. The seek bar still receives -1 while the text shows 0:00.
        if (startTime != -1) {
          seekBar.setProgress(startTime);
          String s = TimeFormatter.format(startTime);
          setTimeText(s);
        } else {
          seekBar.setProgress(startTime);
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      } else {
        int startTime = audioService.getPosition();
        if (startTime != -1) {
          String s = TimeFormatter.format(startTime);
          setTimeText(s);
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          timeCurrentView.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Builds the playlist from the track resource arrays.
   *
   * @return the built playlist.
   */
  private Playlist buildResourcePlaylist() {
    // Uses the same id string as refreshPlaylist's builder, so a list built here and one produced
    // by the manager share an id.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Radio25438/radio_playlist_217465_137436_25438";
    builder = builder.fromResources(this, R.array.Radio25438_track_files, R.array.Radio25438_track_titles,
      R.array.Radio25438_track_descriptions,
      R.array.Radio25438_track_types);
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    // Shuffle comes from getPlaylistMode, so a saved preference wins, while repeat always starts
    // OFF here.
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.className = this.getClass().getName();
    return builder.build();
  }

  /**
   * Builds the share text for one item. For example, title "Song" with empty album, artist "Band"
   * and year "1999" gives "Song (Band, 1999)". A remote item gets a space and its url appended,
   * and an empty title falls back to the url or "". The result goes through the listening_to
   * format string either way.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    String nowPlaying = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // The bracket is added only when at least one of album, artist or year is non-empty, and
        // those present are joined with ", " in that order.
        if (hasAlbum || hasArtist || hasYear) {
          StringBuilder buffer = new StringBuilder();
          buffer.append(title).append(" (");
          if (hasAlbum) {
            buffer.append(album);
            if (hasArtist) {
              buffer.append(", ").append(artist);
            }
            if (hasYear) {
              buffer.append(", ").append(year);
            }
          } else if (hasArtist) {
            buffer.append(artist);
            if (hasYear) {
              buffer.append(", ").append(year);
            }
          } else if (hasYear) {
            buffer.append(year);
          }
          buffer.append(")");
          title = buffer.toString();
        }
        // Remote items also expose their address, so a listener can follow the link.
        if (audioItem.isRemote()) {
          StringBuilder buffer = new StringBuilder();
          if (title.length() > 0) {
            buffer.append(title).append(" ");
          }
          buffer.append(audioItem.url);
          title = buffer.toString();
        }
        nowPlaying = title;
      } else {
        String url = audioItem.url;
        nowPlaying = (url == null || url.length() <= 0) ? "" : audioItem.url;
      }
    }
    // Even an empty nowPlaying is wrapped, so callers get the formatted string and not the bare
    // text.
    nowPlaying = getString(R.string.listening_to, nowPlaying);
    return nowPlaying;
  }

  /**
   * Checks for storage permissions. If not granted, shows an information
   * dialog to educate user why we need it.
   *
   * @param requestId Request id to use if requesting permission.
   * @param cuePos    Cue position to set ringtone of.
   */
  private void checkStoragePermissionAndSet(int requestId, int cuePos) {
    // Stored before branching so the rationale dialog, onRequestPermissionsResult and
    // onActivityResult can all find the request and the row later.
    pendingPermissionRequest = requestId;
    pendingPermissionItem = cuePos;
    if (ContextCompat.checkSelfPermission(this,
      Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Rationale case: OK repeats the system request with the stored code; Cancel, any other
        // button or dismissing the dialog clears both pending fields.
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // Reads the field rather than requestId; both hold the same value unless another
                  // request overwrote the field meanwhile.
                  ActivityCompat.requestPermissions(Radio25438.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingPermissionRequest);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingPermissionRequest = -1;
                  pendingPermissionItem = -1;
                  break;
              }
            }
          }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingPermissionRequest = -1;
              pendingPermissionItem = -1;
            }
          });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          requestId);
      }
    } else {
      // Permission already held, so the ringtone is set at once and the pending values are
      // cleared. An unknown request code just clears them.
      switch (requestId) {
        case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
          setRingtone(cuePos, RingtoneManager.TYPE_RINGTONE);
          break;
        case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION:
          setRingtone(cuePos, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case MY_PERMISSIONS_REQUEST_SET_ALARM:
          setRingtone(cuePos, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingPermissionRequest = -1;
      pendingPermissionItem = -1;
    }
  }

  /**
   * Asks the manager service to load the saved JSON playlist. maxAgeMillis is passed through as an
   * extra, for example 86400000, which is 24 hours. The answer arrives later as a PLAYLIST_LOADED
   * or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev137436.app217465.Radio25438.PlaylistManager.action.LOAD",
      null,
      this,
      Radio25438_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", "Radio25438_playlist.json");
    intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Entry point for the lookup callbacks. The task and pending track are cleared at once, and the
   * dialog work is posted to the handler's thread so showDialog and removeDialog run there
   * whatever thread called in.
   */
  void showTrackInfo(AudioItem track, StreamStats result) {
    trackInfoTask = null;
    pendingTrack = null;
    final AudioItem audioTrack = track;
    final StreamStats loadResult = result;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // In case the dialog was brought up again, for example when rotating.
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          fillTrackInfo(audioTrack, loadResult);
          // A fresh result opens at the top; only a restored dialog scrolls to a saved offset.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isDifferentFromLastBad(audioTrack.url);
        }
      });
    }
  }

  /**
   * The track-info helpers call these three as the lookup ends: the task, the dialog scroll and the
   * pending track are cleared as onPrepareDialog does.
   */
  void clearTrackInfoData() {
    trackInfoTask = null;
  }

  /**
   * Resets only trackInfoScrollY, so the next info dialog opens scrolled to the top.
   */
  void setMusicGenre() {
    trackInfoScrollY = 0;
  }

  void dismissTimeoutDialog() {
    pendingTrack = null;
  }

  /**
   * Writes the mode to the activity's list and to whatever list the service holds, which may
   * belong to another screen. It is then persisted under PLAYLIST_MODE, which getPlaylistMode
   * reads before anything else. The toast appears only for a non-empty message; the options menu
   * passes null.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist loaded;
    if (audioService != null) {
      loaded = audioService.getPlaylist();
    } else {
      loaded = null;
    }
    if (loaded != null) {
      loaded.shuffleMode = mode;
    }
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app217465.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showStatusToast(message);
    }
  }

  /**
   * The service is told through setRepeatMode rather than by editing its playlist, and the mode is
   * persisted under REPEAT_MODE in the same preferences file as the shuffle mode.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app217465.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showStatusToast(message);
    }
  }

  /**
   * A null result or the StreamStats.empty() instance gives the item title only and no stream
   * section. The check is by identity, so any other result object takes the second branch.
   */
  private void fillTrackInfo(AudioItem track, StreamStats result) {
    if (result == null || result == StreamStats.empty()) {
      trackInfoTitle = track.title;
      trackInfoShoutcast = "";
    } else {
      String eol = System.getProperty("line.separator");
      // With a song title, the dialog title becomes the item title, a blank line, then the song
      // title, for example "Station", empty line, "Artist - Tune".
      if (result.getSongTitle().length() > 0) {
        trackInfoTitle = new StringBuilder().append(track.title).append(eol)
          .append(eol).append(result.getSongTitle()).toString();
      } else {
        trackInfoTitle = track.title;
      }
      String onlineStatus;
      // Any nonzero online value counts as online.
      if (result.online != 0) {
        onlineStatus = getString(R.string.metadata_status_online);
      } else {
        onlineStatus = getString(R.string.metadata_status_offline);
      }
      // Five lines: online status, current and unique listeners, peak, maximum and bitrate, each
      // through its own format string.
      trackInfoShoutcast = new StringBuilder().append(onlineStatus)
        .append(eol).append(getString(R.string.metadata_current_listeners,
          result.currentListeners, result.uniqueListeners))
        .append(eol).append(
          getString(R.string.metadata_peak_listeners, result.peakListeners))
        .append(eol).append(
          getString(R.string.metadata_max_listeners, result.maxListeners))
        .append(eol).append(
          getString(R.string.metadata_bitrate, result.bitrate))
        .toString();
    }
    // Artist, album and year are set to empty on both branches, so onPrepareDialog hides those
    // three sections; the description comes from the playlist item.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = track.description;
  }

  /**
   * The same listener serves OK and Cancel, so callers tell them apart by the which argument. The
   * cancel listener covers the back key and touches outside the dialog.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    Dialog dialog = builder.setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create();
    dialog.show();
  }

  /**
   * The pause button shows only while the service is playing this activity's playlist; playing
   * another list counts as not playing here. Button lookups are cached in the fields after the
   * first find.
   */
  private void updatePlayPauseButtons(boolean playing) {
    playing = playing && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * False with no cache service or an empty url; otherwise checks that the file at the cache
   * service's path for that url exists.
   */
  private boolean cachedFileExists(String url) {
    return cacheService != null && url != null && url.length() > 0
      && new File(cacheService.getFilePath(url)).exists();
  }

  /**
   * False for a null url. True when lastBadHtml is null and url is not, so the first lookup for
   * every live item goes ahead.
   */
  private boolean isDifferentFromLastBad(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Stores the request like checkStoragePermissionAndSet, then offers the system write-settings
   * screen for this package. The answer returns to onActivityResult under code 50, which resumes
   * the storage-permission step with the stored values.
   */
  private void requestWriteSettingsPermission(int requestId, int audioItemIndex) {
    pendingPermissionRequest = requestId;
    pendingPermissionItem = audioItemIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.mivorio.dev137436.app217465"));
              startActivityForResult(intent, MY_PERMISSION_REQUEST_SET_SETTING);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingPermissionRequest = -1;
              pendingPermissionItem = -1;
              break;
          }
        }
      }, new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingPermissionRequest = -1;
          pendingPermissionItem = -1;
        }
      });
  }

  /**
   * A missing TelephonyManager counts as telephony present, so the ringtone entry stays available.
   * Only a manager reporting PHONE_TYPE_NONE returns false.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (tm == null) {
      // Some device that doesn't support telephony. Just keep going.
      return true;
    }
    return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Copies the service's place in its list onto target and gives target to the service. Both
   * callers assign target to playlist first, so the matches test compares the service list with
   * target itself; a match keeps target's own index. A service list that is neither a match nor
   * isSameAs target ends the method without handing anything over.
   */
  private void syncPlaylistPosition(Playlist target) {
    if (audioService != null && target != null) {
      Playlist loaded = audioService.getPlaylist();
      if (loaded != null) {
        Playlist.prepare();
        boolean isSameAsInitial = loaded.matches(playlist);
        if (!isSameAsInitial) {
          boolean isSameAsTarget = loaded.isSameAs(target);
          if (!isSameAsTarget) {
            return;
          }
          int index = loaded.getCurrentIndex();
          // Re-derives the index when the service list has none or its index points at a different
          // item than the one playing. For example, if the service reports index 2 but the playing
          // item sits at 4 in target, target is moved to 4. The search tries the item, then its
          // url.
          if (index == -1 || !AudioItem.areSame(loaded.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            // Try the item itself first, then fall back to its file.
            if (currentItem != null) {
              index = target.indexOf(currentItem);
              if (index == -1) {
                index = target.indexOf(currentItem.url);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1 or one outside target leaves target's current index untouched.
          if (target.isValidIndex(index)) {
            target.setCurrentIndex(index);
          }
        }
        // Copying the playback state lets savePreferences store the service's state for this list.
        target.state = audioService.getState();
      }
      // Also reached when the service had no list, so the service ends up holding target.
      audioService.setPlaylist(target);
      audioService.playerType = 3;
    }
  }

  /**
   * One Toast is created lazily and reused; each message replaces its text and shows it again
   * instead of creating a new Toast each time.
   */
  private void showStatusToast(String msg) {
    if (msg != null && msg.length() > 0) {
      if (statusToast == null) {
        statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (statusToast != null) {
        statusToast.setText(msg);
        statusToast.show();
      }
    }
  }

  /**
   * -1 means derive the tint from the text colour of the toolbar_theme attribute; any other value
   * is used as given. toolbarTintResolved then takes that theme's accent, with the tint as
   * fallback. The tint is applied to the play, pause and stop icons and to the title and time
   * text.
   */
  private void applyThemeColor(int themeColor) {
    if (themeColor == -1) {
      int themeId = ThemeUtils.resolveAttr(Radio25438.this, R.attr.toolbar_theme);
      if (themeId != 0) {
        toolbarTint = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
      }
    } else {
      toolbarTint = themeColor;
    }
    toolbarTintResolved = toolbarTint;
    int themeId = ThemeUtils.resolveAttr(Radio25438.this, R.attr.toolbar_theme);
    if (themeId != 0) {
      toolbarTintResolved = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeId), toolbarTint);
    }
    ImageView iv = (ImageView) findViewById(R.id.play);
    if (iv != null) {
      iv.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView) findViewById(R.id.pause);
    if (iv != null) {
      iv.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
    }
    TextView tv = (TextView) findViewById(R.id.track_title);
    if (tv != null) {
      tv.setTextColor(toolbarTint);
    }
    tv = (TextView) findViewById(R.id.time_current);
    if (tv != null) {
      tv.setTextColor(toolbarTint);
    }
    iv = (ImageView) findViewById(R.id.stop);
    if (iv != null) {
      iv.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks in order: external storage mounted, playlist present, valid row, item found, not a live
   * stream, and for the ringtone type a phone radio present. Each failure shows its own toast.
   * Otherwise SetRingtoneService gets the item, the playlist folder and the RingtoneManager type,
   * and its outcome comes back as a broadcast.
   */
  private void setRingtone(int cuePos, int ringtoneType) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem audioItem = null;
        if (playlist.isValidIndex(cuePos)) {
          audioItem = playlist.getItem(cuePos);
        }
        if (audioItem != null) {
          if (audioItem.type.isLive()) {
            Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
              Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            // Set ringtone.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev137436.app217465.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.mivorio.dev137436.app217465.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev137436.app217465.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
        Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Looks up and caches the time view on first use, and does nothing while the layout has no such
   * view.
   */
  private void setTimeText(String s) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(s);
    }
  }

  /**
   * Sets the list index even when nothing can be played. The item is read from the adapter, so
   * rows not shown there play nothing. With both an item and a service, the list is handed over
   * and a play intent carries the row as TRACK_INDEX.
   */
  private void playTrack(int cuePos) {
    if (playlist != null) {
      playlist.setCurrentIndex(cuePos);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
    AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(cuePos) : null;
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(),
        null,
        this,
        audioService.getClass());
      intent.putExtra("com.mivorio.dev137436.app217465.extra.TRACK_INDEX", cuePos);
      startService(intent);
      // Dropping the cached title view makes the next updateNowPlaying fetch the new title,
      // because that method sets the title only when the cache is null.
      trackTitleView = null;
      // The play intent doubles as the bind intent when the activity is not yet connected;
      // onServiceConnected then refreshes the display.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateNowPlaying();
      }
    }
  }

  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Only the three RingtoneManager types used here have names; any other value throws
   * IllegalArgumentException, so callers must pass one of them.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    String name;
    switch (ringtoneType) {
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
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return name;
  }

  private static String getAnalyticsEvent() {
    // Gives "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Parks an empty playlist shell with the shared id and current modes in the manager's static
   * slot. It then asks the manager to expand the resource arrays into it and save the result under
   * the same JSON name. The refresh spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING
   * status hides it.
   */
  private void refreshPlaylist() {
    Intent intent = new Intent("com.mivorio.dev137436.app217465.Radio25438.PlaylistManager.action.EXPAND",
      null,
      getApplicationContext(),
      Radio25438_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Radio25438/radio_playlist_217465_137436_25438";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.className = getClass().getName();
    Radio25438_PlaylistManager.setLoadedPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILES_RES_ID", R.array.Radio25438_track_files);
    intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio25438_track_titles);
    intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio25438_track_descriptions);
    intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio25438_track_types);
    intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", "Radio25438_playlist.json");
    intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  private void setupPlaylistAdapter() {
    if (trackList != null) {
      if (trackList.getAdapter() == null) {
        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap its playlist.
        trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_radio25438));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        // Restores the first fully visible row that savePreferences stored, defaulting to the top.
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }
      if (needsInitialTrack && playlist != null) {
        if (audioService != null) {
          boolean sameAs = playlist.isSameAs(audioService.getPlaylist());
          // && binds tighter than ||, so row 0 starts when the service is stopped, or when it is
          // paused on a different list. A service paused on this same list is left alone.
          if (audioService.isStopped() || audioService.isPaused() && !sameAs) {
            playTrack(0);
          }
          // Cleared only when the service is known; otherwise onServiceConnected gets its turn.
          needsInitialTrack = false;
        }
      }
    }
  }

  /**
   * Precedence: saved preference, then the activity's list, then the service, then SEQUENTIAL.
   * Enum.valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode constant.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app217465.AudioActivity", MODE_PRIVATE);
    String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
    Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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

  private void savePreferences() {
    if (layoutManager != null) {
      // NO_POSITION, for example with an empty or unlaid list, is stored as 0 so
      // setupPlaylistAdapter scrolls to the top. Nothing is saved before the layout manager
      // exists.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * This list counts as playing only when the service's list isSameAs ours.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null
      && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Before API 23 the WRITE_SETTINGS check is skipped and this returns true; from 23 on it asks
   * Settings.System.canWrite.
   */
  private boolean canWriteSettings() {
    boolean hasPermission;
    if (Build.VERSION.SDK_INT >= 23) {
      hasPermission = Settings.System.canWrite(this);
    } else {
      hasPermission = true;
    }
    return hasPermission;
  }

  /**
   * Expands the refresh item's action view when the menu exists. Before that it sets
   * progressStartPending so onCreateOptionsMenu can expand it once the item is found.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressStartPending = false;
    } else {
      progressStartPending = true;
    }
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressStartPending = false;
  }

  /**
   * Acts only while the service plays this list. The title is set only when the title-view cache
   * is empty, which playTrack and onStop arrange. While playing, the one-second progress loop is
   * started.
   */
  private void updateNowPlaying() {
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int playPos = audioService.getPosition();
        if (playPos != -1) {
          String timeText = TimeFormatter.format(playPos);
          setTimeText(timeText);
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          if (timeCurrentView != null) {
            timeCurrentView.postDelayed(progressUpdater, 1000L);
          }
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * The manager reads the list from its static slot, so the slot is filled before the SAVE intent
   * is sent.
   */
  private void savePlaylistState() {
    Intent intent = new Intent("com.mivorio.dev137436.app217465.Radio25438.PlaylistManager.action.SAVE",
      null,
      this,
      Radio25438_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", "Radio25438_playlist.json");
    Radio25438_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The parent activities are listed in a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio25438_activity_title);
  }

  /**
   * Negative positions, such as NO_POSITION, are ignored.
   */
  @Override
  public void onItemClick(final int position) {
    if (position >= 0) {
      playTrack(position);
      getAnalyticsEvent();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Builds the long-press menu for one row, with the row position as item id in every entry. An
   * invalid position or missing playlist yields an empty menu. The ringtone entry additionally
   * needs a phone radio.
   */
  @Override
  public void onCreateContextMenu(final ContextMenu menu, final int position) {
    AudioItem audioItem = null;
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        audioItem = playlist.getItem(position);
        if (audioItem != null) {
          menu.setHeaderTitle(audioItem.title);
          menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled) {
          if (hasTelephony()) {
            menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
          }
        }
        if (notificationMenuEnabled) {
          menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
          menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
          menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // resultCode is not used; whether the setting was granted is checked again with
    // canWriteSettings. On success the storage step resumes with the stored request, otherwise
    // both pending values are cleared.
    if (requestCode == MY_PERMISSION_REQUEST_SET_SETTING) {
      if (canWriteSettings()) {
        if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
          checkStoragePermissionAndSet(pendingPermissionRequest, pendingPermissionItem);
        }
      } else {
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play hands this list to the service and plays its current index. Prev and next go through the
   * service when it plays this list, and otherwise only move the list's own selection and redraw.
   * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int viewId = view.getId();
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(),
            null,
            this,
            audioService.getClass());
          // Without a playlist, track 0 is requested.
          int positionArg = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.mivorio.dev137436.app217465.extra.TRACK_INDEX", positionArg);
          intent.putExtra("com.mivorio.dev137436.app217465.extra.PLAYER_TYPE", 3);
          startService(intent);
          getAnalyticsEvent();
          getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(),
            null,
            this,
            audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(),
            null,
            this,
            audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.prev) {
        // The service is reached only through isPlayingThisPlaylist, which already checked it for
        // null.
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(),
            null,
            this,
            audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(),
            null,
            this,
            audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.indicator_shuffle) {
        // The current mode comes from getPlaylistMode, so a saved preference decides which way the
        // toggle goes.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat) {
        // A missing list or repeat mode counts as OFF, so the first tap sets ONE_TRACK.
        Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null
          ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeat) {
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
   * The row comes from the item id and the action from the group. An id of -1 or an unknown group
   * goes to super; every other group returns true, even when its flag is off or nothing could be
   * done.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled;
    int cuePos = item.getItemId();
    if (cuePos != -1) {
      switch (item.getGroupId()) {
        case MENU_RINGTONE:
          if (ringtoneMenuEnabled) {
            // The write-settings check comes first; the storage-permission step follows directly
            // or after the settings screen returns.
            if (canWriteSettings()) {
              checkStoragePermissionAndSet(MY_PERMISSIONS_REQUEST_SET_RINGTONE, cuePos);
            } else {
              requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, cuePos);
            }
          }
          break;
        case MENU_NOTIFICATION:
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              checkStoragePermissionAndSet(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION, cuePos);
            } else {
              requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION, cuePos);
            }
          }
          break;
        case MENU_ALARM:
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              checkStoragePermissionAndSet(MY_PERMISSIONS_REQUEST_SET_ALARM, cuePos);
            } else {
              requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_ALARM, cuePos);
            }
          }
          break;
        case MENU_SHARE:
          if (shareMenuEnabled) {
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(cuePos);
              if (audioItem != null) {
                String nowPlaying = buildNowPlayingText(audioItem);
                // Fallback text naming the accent colour in the listening_to format.
                if (nowPlaying.length() == 0) {
                  nowPlaying = getString(R.string.listening_to, ThemeColors.getColorName(this, accentColor));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;
        case MENU_STREAM: {
          playTrack(cuePos);
          getAnalyticsEvent();
          getActivityTitleForAnalytics();
        }
        break;
        case MENU_DOWNLOAD_THEN_PLAY:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(cuePos);
            if (audioItem != null) {
              // Live streams and non-downloadable items are skipped. A bound cache service is
              // called directly; otherwise an intent starts the service with the url and the
              // autoplay flag, here true.
              if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                if (cacheService != null) {
                  cacheService.startDownload(audioItem.url, false, true);
                } else {
                  Intent intent = new Intent("com.mivorio.dev137436.app217465.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", audioItem.url);
                  intent.putExtra("com.mivorio.dev137436.app217465.extra.AUTOPLAY", true);
                  startService(intent);
                }
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
              }
            }
          }
          break;
        case MENU_DOWNLOAD:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(cuePos);
            if (audioItem != null) {
              if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                if (cacheService != null) {
                  // Same as download-then-play, but the third argument and the AUTOPLAY extra are
                  // false.
                  cacheService.startDownload(audioItem.url, false, false);
                } else {
                  Intent intent = new Intent("com.mivorio.dev137436.app217465.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", audioItem.url);
                  intent.putExtra("com.mivorio.dev137436.app217465.extra.AUTOPLAY", false);
                  startService(intent);
                }
              }
            }
          }
          break;
        case MENU_CANCEL_DOWNLOAD:
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(cuePos);
            if (audioItem != null) {
              // Needs the bound cache service; there is no intent fallback for cancelling.
              cacheService.cancelDownload(audioItem.url);
            }
          }
          break;
        case MENU_DELETE:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(cuePos);
            if (audioItem != null) {
              if (cacheService != null) {
                // With the cache service unbound, a DELETE intent carries the url instead.
                cacheService.deleteFile(audioItem.url);
              } else {
                Intent intent = new Intent("com.mivorio.dev137436.app217465.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", audioItem.url);
                startService(intent);
              }
            }
          }
          break;
        case MENU_TRACK_INFO:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(cuePos);
            if (audioItem != null) {
              audioItem.type.isLive();
              // Stored before showDialog because onPrepareDialog reads pendingTrack to choose and
              // start the lookup.
              pendingTrack = audioItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        case MENU_RESET_PROGRESS:
          if (audioService != null && playlist != null) {
            boolean progressReset;
            // The service position is reset only when it holds this list and the row is valid. In
            // every case the cached progress for that row's url is zeroed when the cache service
            // is bound.
            boolean sameAs = playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(cuePos);
            if (sameAs) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              audioService.resetPosition();
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUrl(cuePos), 0);
              }
              progressReset = true;
            } else {
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUrl(cuePos), 0);
                progressReset = true;
              } else {
                progressReset = false;
              }
            }
            // Rows are redrawn only when something was reset.
            if (progressReset) {
              RecyclerView.Adapter adapter = trackList.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case MENU_PAUSE:
          if (audioService != null && playlist != null) {
            // Pause and stop reach the service only when it holds this list and the row is valid;
            // otherwise the choice has no effect.
            boolean sameAs = playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(cuePos);
            if (sameAs) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              Intent intent = new Intent(audioService.getPauseAction(),
                null,
                this,
                audioService.getClass());
              startService(intent);
            }
          }
          break;
        case MENU_RESUME:
          // Resume replays the row through playTrack, like the stream entry.
          playTrack(cuePos);
          getAnalyticsEvent();
          getActivityTitleForAnalytics();
          break;
        case MENU_STOP:
          if (audioService != null && playlist != null) {
            boolean sameAs = playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(cuePos);
            if (sameAs) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              Intent intent = new Intent(audioService.getStopAction(),
                null,
                this,
                audioService.getClass());
              startService(intent);
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
      handled = true;
    } else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  /**
   * Inflates the control bar, wires its buttons and list, restores dialog and title state, then
   * chooses the playlist source. If the manager is not busy, an expandable list is loaded from
   * JSON and a fixed one is built from resources at once. If it is busy, its broadcast supplies
   * the list later through the receiver registered in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Radio25438_activity_title);
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.radio_controls);
      // -1 (View.NO_ID) leaves the inflated root with the id from its own layout.
      controlsStub.setInflatedId(-1);
      View controls = controlsStub.inflate();
      if (controls == null) {
        controlsStub.setVisibility(View.GONE);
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
    trackList = (RecyclerView) findViewById(R.id.recycler);
    trackList.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    trackList.setLayoutManager(layoutManager);
    if (accentColor == -1) {
      accentColor = ThemeColors.getDefaultColor(this);
    }
    boolean pendingTrackInfo = false;
    if (savedInstanceState != null) {
      // Restore state.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // True when a lookup was running or the info dialog was open at the time of saving.
      pendingTrackInfo = pendingTrack != null ? true : showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The restored title goes straight into the view so it shows before the service reconnects.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    needsInitialTrack = false;
    if (!Radio25438_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio25438_track_types, R.array.Radio25438_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        long maxAge;
        // Max age 0 when track info was open or pending, 86400000 ms (24 hours) otherwise.
        if (showingTrackInfo || pendingTrackInfo) {
          maxAge = 0L;
        } else {
          maxAge = 86400000L;
        }
        loadPlaylist(maxAge);
      } else {
        playlist = buildResourcePlaylist();
        setupPlaylistAdapter();
      }
    } else {
      if (savedInstanceState == null) {
        // Recomputed only on a fresh start; after recreation the saved values are kept.
        playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio25438_track_types, R.array.Radio25438_track_files);
        needRefresh = playlistExpandable;
      }
      // A running expansion shows the spinner, deferred until the menu exists if need be.
      if (Radio25438_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.showBanner(this,
      (LinearLayout) this.findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
      .getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    // -1 selects the theme's text colour until onToolbarSwatchReady supplies one.
    applyThemeColor(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        LayoutInflater infInfo = LayoutInflater.from(this);
        // The inflated view is kept in trackInfoView because onPrepareDialog fills it each time
        // the dialog is shown.
        trackInfoView = infInfo.inflate(R.layout.audio_track_info, null);
        final Dialog dlgInfo = new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            // OK and cancel both clear showingTrackInfo, so the dialog is not saved as open.
            public void onClick(DialogInterface dialog, int which) {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          })
          .create();
        dialog = dlgInfo;
        break;
      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog dlg = new ProgressDialog(this);
        dialog = dlg;
        dlg.setMessage(getString(R.string.getting_track_info));
        dlg.setIndeterminate(true);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Only a running lookup is cancelled, together with the pending track. removeDialog
            // discards the managed dialog so the next request builds a fresh one.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrack = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
      }
      break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * The share item is pinned with its icon when shareActionVisible is true and removed otherwise.
   * The refresh item is kept and cached only while needRefresh is true, and a deferred spinner
   * start is carried out here.
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareActionVisible) {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressStartPending) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Cancelling and dropping the lookup means its callback has no task or track left to use.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrack = null;
    // Cleared only here, so the service reference survives onStop and unbinding until the activity
    // is destroyed.
    audioService = null;
  }

  /**
   * Share prefers the service's now-playing text, skipping the no_track text and appending the url
   * for remote items. Without a current service track it falls back to the list's current item
   * through buildNowPlayingText, then to the accent-colour text. The shuffle entries leave handled
   * false, so super also sees them.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.share: {
        String playing = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
          String s = audioService.getNowPlayingText();
          if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
            playing = getString(R.string.listening_to, s);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            StringBuilder buffer = new StringBuilder();
            if (playing.length() > 0) {
              buffer.append(playing).append(" ");
            }
            buffer.append(currentItem.url);
            playing = buffer.toString();
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          playing = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (playing.length() == 0) {
          playing = getString(R.string.listening_to, ThemeColors.getColorName(this, accentColor));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, playing);
        startActivity(shareIntent);
        handled = true;
        break;
      }
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(),
            null,
            this,
            audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      case R.id.refresh:
        // The scroll position is saved before the list is replaced by the expansion.
        savePreferences();
        refreshPlaylist();
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        break;
      // Answers with the no_current_track toast whatever is playing.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
    }
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saving here keeps the scroll row and player state however the activity is left afterwards.
    savePreferences();
    retainingInstance = false;
  }

  /**
   * For the info dialog, fills the title (or a no-title text) and shows or hides the artist,
   * album, year, stream and description sections by whether their text is empty. For the progress
   * dialog, picks the lookup: live items use MetadataTask unless the url matches lastBadHtml,
   * assets use AssetMetadataTask on a file descriptor, and others use UrlMetadataTask.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      // Skipped unless the dialog is meant to be showing and its view was inflated.
      if (showingTrackInfo && trackInfoView != null) {
        TextView tv = (TextView) trackInfoView
          .findViewById(R.id.title_text);
        if (tv != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            tv.setText(trackInfoTitle);
          } else {
            tv.setText(getString(R.string.track_has_no_title));
          }
        }
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoArtist);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoAlbum);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoYear);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoShoutcast);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
        heading = this.trackInfoView.findViewById(R.id.description_heading);
        line = this.trackInfoView.findViewById(R.id.description_line);
        tv = (TextView) this.trackInfoView
          .findViewById(R.id.description_text);
        if (trackInfoDescription != null
          && trackInfoDescription.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoDescription);
            tv.setVisibility(View.VISIBLE);
            final ScrollView sv = (ScrollView) this.trackInfoView
              .findViewById(R.id.scrollview);
            if (sv != null) {
              // Posted so the scroll is applied after the new text has been laid out; scrolling
              // earlier could be clipped by the old content height.
              sv.post(new Runnable() {
                public void run() {
                  sv.scrollTo(0, trackInfoScrollY);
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
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      final AudioItem audioItem = pendingTrack;
      if (audioItem != null) {
        if (audioItem.type.isLive()) {
          if (isDifferentFromLastBad(audioItem.url)) {
            pendingTrack = audioItem;
            Radio25438LoadListener callback = new Radio25438LoadListener(this, audioItem);
            MetadataTask task = new MetadataTask(callback);
            trackInfoTask = task;
            task.execute(audioItem.url);
          } else {
            // The url matches lastBadHtml, so the empty stats instance is shown and the dialog
            // lists only the title and description.
            showTrackInfo(audioItem, StreamStats.empty());
          }
        } else {
          pendingTrack = audioItem;
          Radio25438TrackInfoCallback callback = new Radio25438TrackInfoCallback(this, audioItem);
          if (audioItem.isAsset()) {
            AssetMetadataTask task = new AssetMetadataTask(callback);
            trackInfoTask = task;
            try {
              String fileName = audioItem.url;
              String folder = playlist != null ? playlist.folder : null;
              if (folder != null && !"".equals(folder)) {
                // Asset paths are relative to the playlist folder, for example folder "audio" and
                // url "a.mp3" open "audio/a.mp3".
                fileName = new StringBuilder().append(folder).append("/").append(fileName).toString();
              }
              AssetFileDescriptor afd = getAssets().openFd(fileName);
              task.execute(afd);
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrack = null;
              if (handler != null) {
                // Show what the item itself knows.
                handler.post(new Radio25438ShowInfoTask(this, audioItem));
              }
            }
          } else {
            UrlMetadataTask task = new UrlMetadataTask(callback);
            trackInfoTask = task;
            task.execute(audioItem.url);
          }
        }
      } else if (handler != null) {
        // No pending track: a toast task is posted and the spinner is left for the user to cancel.
        handler.post(new Radio25438ToastTask(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * A cancelled request arrives with an empty grant array and sets nothing. On a grant, the stored
   * row gets the matching ringtone type. The pending values are cleared afterwards on every path,
   * including codes passed to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    switch (requestCode) {
      case MY_PERMISSIONS_REQUEST_SET_RINGTONE: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
        }
      }
      break;
      case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
        }
      }
      break;
      case MY_PERMISSIONS_REQUEST_SET_ALARM: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
        }
      }
      break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionRequest = -1;
    pendingPermissionItem = -1;
  }

  /**
   * Only expandable lists react. An EXPANDED status triggers a new expansion and SAVED a reload
   * with a 24-hour max age; any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio25438_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        refreshPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marked here and cleared in onPause.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Avoid the pending track info request going away.
    if (pendingTrack != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrack);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read only while the info dialog is open; otherwise the last stored
    // offset is kept and saved.
    if (showingTrackInfo && trackInfoView != null) {
      View trackInfo = trackInfoView.findViewById(R.id.scrollview);
      if (trackInfo != null) {
        int scrollY = trackInfo.getScrollY();
        trackInfoScrollY = scrollY;
        outState.putInt("TrackInfoScrollY", scrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds to the audio service once per start, with a START action and PLAYER_TYPE 3 so the
   * service is created if needed. Each receiver is registered only if none is held. The display is
   * refreshed at once because audioService survives onStop.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playbackMode = PodcastPreferences.getPlayMode(this);
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev137436.app217465.audio.action.START",
        null,
        this,
        AudioService.class);
      intent.putExtra("com.mivorio.dev137436.app217465.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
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
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app217465.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev137436.app217465.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app217465.Radio25438.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev137436.app217465.Radio25438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev137436.app217465.Radio25438.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev137436.app217465.Radio25438.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev137436.app217465.Radio25438.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }
    updateNowPlaying();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Save playlist.
    if (playlistExpandable && !Radio25438_PlaylistManager.isSaving(this)) {
      savePlaylistState();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // bindRequested covers a bind still waiting for onServiceConnected, which must be unbound too.
    if (serviceBound || bindRequested) {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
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
    // The blinker is stopped with the time left visible so it does not restart hidden.
    if (blinker != null && timeCurrentView != null) {
      blinker.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
    // Cached views are dropped so they are looked up again after the next start, and the refresh
    // spinner is collapsed.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int darkMutedColor, int bodyColor) {
    // -1 means no swatch colour; the control bar then keeps its background. bodyColor goes to
    // applyThemeColor, where -1 likewise selects the theme text colour.
    if (darkMutedColor != -1) {
      toolbarColor = darkMutedColor;
      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColor(bodyColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Receives the manager's broadcasts. LOADED adopts the list, keeps the earlier repeat and
   * shuffle modes, syncs it with the service, rebinds the adapter and saves it. NOT_LOADED starts
   * an expansion from resources. EXPANDED adopts the list without saving and hides the spinner.
   * SAVED is ignored, and ERROR hides the spinner only for ERROR_EXPANDING.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev137436.app217465.Radio25438.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Evaluated against the old list before it is replaced: true when the service holds no
        // list or one that isSameAs ours.
        boolean playlistLoaded = audioService != null
          && (audioService.getPlaylist() == null
          || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
          ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist target = Radio25438_PlaylistManager.getLoadedPlaylist();
        if (target != null) {
          // Ensure same repeat/shuffle state as before loading.
          playlist = target;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistPosition(playlist);
          setupPlaylistAdapter();
          savePlaylistState();
          if (playlistLoaded) {
            // Only a service that had no list or ours gets the new list; one playing another
            // screen's list keeps it.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updateNowPlaying();
          if (audioService != null) {
            if (isPlayingThisPlaylist()) {
              // A service paused on this list restarts the blinking time after the reload.
              if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                  blinker.start();
                }
              }
            }
          }
        }
      } else if ("com.mivorio.dev137436.app217465.Radio25438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        refreshPlaylist();
      } else if ("com.mivorio.dev137436.app217465.Radio25438.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playlistLoaded = audioService != null
          && (audioService.getPlaylist() == null
          || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
          ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist target = Radio25438_PlaylistManager.getLoadedPlaylist();
        if (target != null) {
          // Ensure same repeat/shuffle state as before loading.
          playlist = target;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistPosition(playlist);
          setupPlaylistAdapter();
          if (playlistLoaded) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        hideRefreshAction();
      } else if (!"com.mivorio.dev137436.app217465.Radio25438.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        && "com.mivorio.dev137436.app217465.Radio25438.PlaylistManager.broadcast.ERROR".equals(action)) {
        String reason = intent.getStringExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.STATUS");
        if (reason != null) {
          // Enum.valueOf throws IllegalArgumentException for a status name that is not a
          // PlaylistStatus constant.
          PlaylistStatus status = PlaylistStatus.valueOf(reason);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshAction();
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

  /**
   * Ignores service broadcasts unless the service plays this list. State changes update the title,
   * buttons, progress and blinker, then redraw the rows. Position changes set the seek bar and
   * time. Title changes show no_track for empty text, or blank while stopped. Errors show their
   * message and TRACK_CHANGED is ignored.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlayingThisPlaylist()) {
        if ("com.mivorio.dev137436.app217465.broadcast.STATE_CHANGED".equals(action)) {
          String stateString = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.STATE");
          intent.getIntExtra("com.mivorio.dev137436.app217465.extra.PLAYER_TYPE", 0);
          // The state name must match an AudioService.PlaybackState constant; Enum.valueOf throws
          // IllegalArgumentException otherwise.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
          switch (state) {
            // A track starting to load counts as playing for the buttons, and its progress is
            // reset to zero.
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              if (blinker != null && timeCurrentView != null) {
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setTimeText("0:00");
              break;
            case Playing:
              updateNowPlaying();
              updatePlayPauseButtons(true);
              if (blinker != null) {
                if (timeCurrentView != null) {
                  blinker.stop();
                  timeCurrentView.setVisibility(View.VISIBLE);
                }
              }
              break;
            case Paused:
              updatePlayPauseButtons(false);
              if (blinker != null) {
                blinker.start();
              }
              break;
            case Stopped:
              // The seek bar is looked up lazily here; onStop clears the cached reference.
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setTimeText("0:00");
              updatePlayPauseButtons(false);
              if (blinker != null) {
                if (timeCurrentView != null) {
                  blinker.stop();
                  timeCurrentView.setVisibility(View.VISIBLE);
                }
              }
              // Blanks the title unless it already shows the no_track text.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            default:
              break;
          }
          // Rows are redrawn on every state change so their per-track status matches the service.
          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.mivorio.dev137436.app217465.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int absPos = intent.getIntExtra("com.mivorio.dev137436.app217465.extra.SEEK_POSITION", 0);
            seekBar.setProgress(absPos);
            String timeText = TimeFormatter.format(absPos);
            setTimeText(timeText);
          } else {
            int absPos = intent.getIntExtra("com.mivorio.dev137436.app217465.extra.SEEK_POSITION", 0);
            String timeText = TimeFormatter.format(absPos);
            setTimeText(timeText);
          }
        } else if ("com.mivorio.dev137436.app217465.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String title = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.NOW_PLAYING_TEXT");
          if (title != null && title.length() != 0) {
            if (audioService != null) {
              // While stopped, a new title is blanked unless statusText is null or already the
              // no_track text.
              if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  title = "";
                }
              }
            }
          } else {
            title = getString(R.string.no_track);
          }
          setTrackTitle(title);
        } else if (!"com.mivorio.dev137436.app217465.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev137436.app217465.broadcast.ERROR".equals(action)) {
          String errorString = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.ERROR_MESSAGE");
          if (errorString != null) {
            setTrackTitle(errorString);
          }
        }
      }
    }
  }

  /**
   * Reconciles cache entries with files on disk and with playback, off the UI thread, and reports
   * whether anything changed. It reads the activity through the activity field. For each row it
   * clears stale downloaded flags and starts queued downloads. It marks PLAYING or STREAMING rows
   * that are no longer current as STOPPED and gives the current row its live state.
   */
  final class CacheStatusTask extends AsyncTask<Object, Void, Boolean> {
    Radio25438 activity;

    @Override
    protected Boolean doInBackground(Object[] params) {
      boolean changed = false;
      if (activity.playlist != null && activity.cacheService != null) {
        // wifiAvailable comes from CacheSettings.isCacheEnabled; while it is false, every
        // downloaded entry is treated as missing its file.
        boolean wifiAvailable = CacheSettings.isCacheEnabled();
        boolean canDownload = CacheSettings.isDownloadEnabled();
        if (activity.audioService != null) {
          Playlist loaded = activity.audioService.getPlaylist();
          boolean sameAs = activity.playlist.isSameAs(loaded);
          // When the service plays another list, AudioItem.empty() stands in for the current item;
          // sameAs is false then, so no row takes the current-row branch below.
          AudioItem current = sameAs ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = activity.playlist.size();
          for (int i = 0; i < size; i++) {
            // Checked once per row, so a cancelled task stops before the next row.
            if (isCancelled()) {
              break;
            }
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String url = audioItem.url;
              boolean sameAsCurrent = audioItem.isSameAs(current);
              if (activity.cacheService.hasItem(url)) {
                CacheItem item = activity.cacheService.getCacheItem(url);
                // Verify the file is still there.
                if (item.downloaded && !(wifiAvailable && activity.cachedFileExists(url))) {
                  activity.cacheService.setDownloaded(url, false);
                  changed = true;
                }
                CacheItem.CacheState status = item.state;
                // Queued entries start only while downloads are enabled and only for downloadable,
                // non-live items.
                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                    activity.cacheService.startDownload(audioItem.url, false, false);
                  }
                } else if (status == CacheItem.CacheState.PLAYING
                  || status == CacheItem.CacheState.STREAMING) {
                  if (!sameAs || !sameAsCurrent) {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // The current row gets STREAMING or PLAYING by whether the service streams, or
              // PAUSED; any other service state leaves the status as it is.
              if (sameAs && sameAsCurrent) {
                if (activity.audioService.isPlaying()) {
                  // Distinguish between download and stream.
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                    changed = true;
                  } else {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without the audio service, only verify the downloaded files.
          int size = activity.playlist.size();
          for (int i = 0; i < size; i++) {
            if (isCancelled()) {
              break;
            }
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String url = audioItem.url;
              if (activity.cacheService.hasItem(url)
                && activity.cacheService.getCacheItem(url).downloaded
                && !(wifiAvailable && activity.cachedFileExists(url))) {
                activity.cacheService.setDownloaded(url, false);
                changed = true;
              }
            }
          }
        }
      } else {
        if (activity.playlist != null) {
          AudioCacheService cs = activity.cacheService;
        }
      }
      return new Boolean(changed);
    }

    @Override
    protected void onPostExecute(Boolean changed) {
      // Rows are redrawn only for an uncancelled run that changed something.
      if (!isCancelled() && changed && activity.trackList != null) {
        RecyclerView.Adapter adapter = activity.trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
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
}
