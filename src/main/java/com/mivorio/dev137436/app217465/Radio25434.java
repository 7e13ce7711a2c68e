/*
 * Shows one radio station's playlist in a list with play, pause and stop controls, and drives
 * playback by sending intents to AudioService. Broadcast receivers registered in onStart and
 * dropped in onStop keep the view in step with the service. The playlist is either built directly
 * from resource arrays or, when it is expandable, loaded, expanded and saved by
 * Radio25434_PlaylistManager, which hands the result back through a static current playlist plus a
 * broadcast. Whenever the service connects or a list arrives, the activity's playlist and the
 * service's playlist are reconciled so that one object is shared when both describe the same list.
 * A per-track context menu sets ringtone-type sounds after write-settings and storage permission
 * steps, shares a description, manages cached downloads, or opens a track info dialog filled by
 * background metadata tasks.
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

public class Radio25434 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean enabled = true;
  /**
   * One instance shared by every Radio25434; isParentReachable asks it whether the parent screen
   * can be reached.
   */
  private static ActivityNavigator parentChecker = new ActivityNavigator();

  /**
   * Swatch color from onToolbarSwatchReady, also applied as the background of the music controls
   * bar.
   */
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
   * the instance state, and it is compared with the no_track string to decide whether a stop
   * should blank the title.
   */
  private String statusText;
  /**
   * Set in onServiceConnected and cleared only in onDestroy, so it can outlive the binding. Code
   * here tests it for null, either directly or through isPlaylistActive, before using it.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  /**
   * Set by cacheConnection. When it is null, download and delete requests go to AudioCacheService
   * as intents instead of direct calls.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Cancelled and cleared in onStop so that a background cache walk does not run on after the
   * screen goes away.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Inflated once in onCreateDialog(2). onPrepareDialog fills it, and onSaveInstanceState reads
   * its scroll position.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the track info dialog. onSaveInstanceState captures it while the dialog is
   * open, and onPrepareDialog reapplies it after layout. showTrackInfo and updateTrackInfoViews
   * reset it to 0 so new details start at the top.
   */
  int trackInfoScrollY;
  /**
   * These strings feed dialog 2. In onPrepareDialog, a null or empty value hides that row's
   * heading, divider and text. All of them go through the instance state so the dialog survives
   * rotation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details were asked for from the context menu. onPrepareDialog(3) starts the lookup
   * for it, and it is saved as a parcelable so a recreated activity can begin the lookup again.
   */
  AudioItem pendingTrackItem;
  /**
   * The running metadata lookup. Cancelling the progress dialog or destroying the activity cancels
   * it, and a delivered result clears it.
   */
  Cancellable trackInfoTask;
  /**
   * A stream url compared by isNewHtml. When a live item's url equals it, onPrepareDialog skips
   * the network lookup and shows the info with empty stream stats. Being volatile, a write made on
   * another thread is seen on the main thread.
   */
  volatile String lastBadHtml;
  /**
   * True when the track resources need expansion by the playlist manager. This flag gates loading
   * in onCreate, saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When true, the first refreshList or service connection that finds a playlist plays track 0 and
   * then clears the flag. onCreate sets it to false.
   */
  private boolean autoPlayPending;
  private boolean retainedInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Non-null only while the options menu keeps its refresh item. showRefreshAction and
   * hideRefreshAction expand and collapse it.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a showRefreshAction call made before the menu existed, so that onCreateOptionsMenu can
   * replay it. It also survives rotation through the instance state.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
   * playlists.
   */
  private boolean needRefreshAction;
  /**
   * True from showTrackInfo until the info dialog's OK button or cancel. When restored as true,
   * onCreate loads with a max age of 0.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheHelper downloadTask;
  private SeekBar seekBar;
  private TextView currentTimeView;
  /**
   * Cached title view. playTrack and onStop set it to null, and updateNowPlaying only rewrites the
   * title while it is null, so clearing it forces the next update to show the service's
   * now-playing text.
   */
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 means not yet resolved; onCreate fills it from ThemeColors. Share text falls back to this
   * color's name when nothing else describes the track.
   */
  int defaultColor = -1;
  /**
   * 1 ringtone, 2 notification, 3 alarm, -1 none. The same number is used as the permission
   * request code, so onRequestPermissionsResult can map the answer back to a sound type.
   */
  private int pendingRequestType = -1;
  /**
   * Track index waiting on a permission answer; -1 when none is waiting. It is cleared together
   * with pendingRequestType on every path that ends a request.
   */
  private int pendingPosition = -1;
  /**
   * Reread in onStart from PodcastPreferences.
   */
  private PlayerType streamingMode = PlayerType.STREAM;
  /**
   * One toast reused by showToast, so a new message replaces the text of the one on screen instead
   * of queueing behind it.
   */
  private Toast statusToast = null;

  /**
   * Replaced in applyThemeColor before the play, pause and stop icons and the two text views are
   * tinted.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  private boolean audioServiceBound = false;
  /**
   * Set as soon as bindService is called, before the connection arrives, so onStart does not bind
   * twice. onStop unbinds when either this or audioServiceBound is set.
   */
  private boolean bindRequested = false;
  /**
   * Each of these four flags gates one context menu entry and the matching branch in
   * onContextItemSelected; all four start false.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = false;
  private boolean showShareAction = false;
  /**
   * Flipped on each blinker tick, so the elapsed time view alternates between visible and
   * invisible.
   */
  private boolean blinkOn = false;
  /**
   * Built on the main thread that creates the activity. Background metadata callbacks post dialog
   * work through it so that views are touched on that thread.
   */
  private final Handler handler = new Handler();

  /**
   * Display rotation recorded in onCreate.
   */
  private int lastRotation = -1;

  /**
   * Binding to AudioService delivers the service through the binder's serviceRef. On connect, the
   * activity shows the current state and then reconciles its own playlist with the service's.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
        audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
        audioServiceBound = true;
        updateNowPlaying();
        // A service already paused on this playlist gets the blinking time display back, since
        // onStop stopped the blinker when the screen left.
        if (audioService != null && isPlaylistActive() &&
           audioService.getState() == AudioService.PlaybackState.Paused) {
          if (progressBlinker != null) {
            progressBlinker.start();
          }
        }
        // Reconciliation: an empty service takes this playlist; a service holding the same list
        // gives its own object to the activity and the adapter, so index and state are shared. For
        // a different list, both sides are left alone.
        if (playlist != null && audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist == null || servicePlaylist.size() == 0) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
          } else if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
          // A play request made before the service was connected runs here, once, starting at the
          // first track.
          if (autoPlayPending) {
            playTrack(0);
            autoPlayPending = false;
          }
        }
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        audioServiceBound = false;
      }
    };

  private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
        audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
        cacheServiceBound = true;
        // Points the cache service at this activity's own cache file before any download request
        // uses it.
        audioCacheService.switchCache("Radio25434_cache.dat");
      }
      @Override
      public final void onServiceDisconnected(ComponentName name) {
        cacheServiceBound = false;
        // downloadTask is tied to the cache connection, so it is dropped when the connection goes.
        downloadTask = null;
      }
    };

  /**
   * Ticks toggle the time view, making a paused position blink. Stopping it can leave the view
   * hidden, so every place here that stops it then sets the view VISIBLE.
   */
  private RepeatingTask progressBlinker = new RepeatingTask(new Runnable() {
      @Override
      public final void run() {
        if (currentTimeView != null) {
          if (blinkOn) {
            currentTimeView.setVisibility(View.VISIBLE);
          } else {
            currentTimeView.setVisibility(View.INVISIBLE);
          }
          blinkOn = !blinkOn;
        }
      }
    });

  /**
   * Shows the service position and reposts itself every 1000 ms, but only while the service
   * reports playing, so a pause or stop ends the loop. A position of -1 means none and is shown as
   * 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
        if (audioService != null) {
          if (seekBar != null) {
            int position = audioService.getPosition();
            if (position != -1) {
              seekBar.setProgress(position);
              setCurrentTime(TimeFormatter.format(position));
            } else {
              seekBar.setProgress(position);
              setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
              seekBar.postDelayed(progressUpdater, 1000L);
            }
          } else {
            // Without a seek bar, only the time text is updated, and the repost goes through the
            // time view instead.
            int position = audioService.getPosition();
            if (position != -1) {
              setCurrentTime(TimeFormatter.format(position));
            } else {
              setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
              currentTimeView.postDelayed(progressUpdater, 1000L);
            }
          }
        }
      }
    };

  @Override
  public final void onItemClick(final int position) {
    if (position >= 0) {
      playTrack(position);
      buildEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
   public final void onCreateContextMenu(ContextMenu menu, final int menuItemIndex) {
    // Each entry uses the group id for the action and the item id for the track index: 1 ringtone,
    // 2 notification, 3 alarm, 4 share, 6 track info. Nothing is added for an invalid index.
    if (playlist != null && playlist.isValidIndex(menuItemIndex)) {
      AudioItem item = playlist.getItem(menuItemIndex);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, menuItemIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // A ringtone also needs telephony, so devices that report no phone type never see this
      // entry.
      if (ringtoneEnabled && hasPhoneService()) {
        menu.add(1, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, menuItemIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Builds the share text. Title "Song" with artist "A" and year "1999" but no album gives "Song
   * (A, 1999)". A remote item appends a space and its url. With no title, the url alone is used,
   * or "" when the url is also missing. The result is wrapped in the listening_to string.
   */
  private String describeItem(AudioItem item) {
    String description;
    if (item != null) {
      description = item.title;
      if (description != null && description.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        if (hasArtist || hasAlbum || hasYear) {
          description += " (";
          if (hasArtist) {
            description += artist;
            if (hasAlbum) {
              description += ", " + album;
            }
            if (hasYear) {
              description += ", " + year;
            }
          } else if (hasAlbum) {
            description += album;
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
      } else {
        description = item.url;
        if (description != null && description.length() > 0) {
          description = item.url;
        } else {
          description = "";
        }
      }
    } else {
      description = "";
    }
    return getString(R.string.listening_to, description);
  }

  /**
   * Records the request, then checks storage write permission. If it is missing, either a
   * rationale dialog or a direct system request follows, and the answer returns to
   * onRequestPermissionsResult with the type as its code. If it is granted, the sound is set at
   * once and the pending values are cleared.
   */
  private void applyWithPermission(final int type, final int position) {
    pendingRequestType = type;
    pendingPosition = position;
    if (ContextCompat.checkSelfPermission(Radio25434.this,
       Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
       PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(
         Radio25434.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
           new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // pendingRequestType is read here instead of type because this runs later,
                    // from the dialog; it still holds the same value unless another request
                    // replaced it.
                    ActivityCompat.requestPermissions(Radio25434.this,
                       new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                       pendingRequestType);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    // Declining leaves nothing pending, so a later result cannot act on a stale
                    // track.
                    pendingRequestType = -1;
                    pendingPosition = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingPosition = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(Radio25434.this,
           new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
           type);
      }
    } else {
      // Types other than 1, 2 or 3 start nothing but still clear the pending request.
      switch (type) {
        case 1:
          startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          startSetRingtone(position, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestType = -1;
      pendingPosition = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing maxStaleTime as the
   * max age in milliseconds. onCreate passes 0 when restoring track info and 86400000 (24 × 60 ×
   * 60 × 1000, one day) otherwise. PlaylistManagerReceiver handles the LOADED and NOT_LOADED
   * broadcasts.
   */
  private void loadPlaylist(long maxStaleTime) {
    Intent intent = new Intent(
        "com.mivorio.dev137436.app217465.Radio25434.PlaylistManager.action.LOAD",
        null, Radio25434.this, Radio25434_PlaylistManager.class);
    intent.putExtra(
        "com.mivorio.dev137436.app217465." +
        "PlaylistManager.extra.FILENAME",
        "Radio25434_playlist.json");
    intent.putExtra(
        "com.mivorio.dev137436.app217465." +
        "PlaylistManager.extra.MAX_AGE_MILLISECS", maxStaleTime);
    startService(intent);
  }

  /**
   * The lookup listeners can call this off the main thread, so the dialog work is posted to
   * handler. It closes the progress dialog (3), fills the info fields, and opens the info dialog
   * (2).
   */
  void showTrackInfo(final AudioItem trackItem, final StreamStats stats) {
    // Clearing these before posting means a save of instance state from now on no longer records a
    // lookup in progress.
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
          @Override
          public final void run() {
            removeDialog(3);
            // StreamStats.empty() is a sentinel compared by identity, meaning no stream data. For
            // example, with "Now" playing, the title becomes the track title, two line breaks,
            // then "Now". Below it come status, listeners, peak, max and bitrate, one per line.
            if (stats != null && stats != StreamStats.empty()) {
              String newLine = System.getProperty("line.separator");
              if (stats.getSongTitle().length() > 0) {
                trackInfoTitle = trackItem.title + newLine + newLine + stats.getSongTitle();
              } else {
                trackInfoTitle = trackItem.title;
              }
              trackInfoShoutcast = (stats.online != 0 ?
                 getString(R.string.metadata_status_online) :
                 getString(R.string.metadata_status_offline))
                 + newLine + getString(R.string.metadata_current_listeners,
                 stats.currentListeners, stats.uniqueListeners) + newLine +
                 getString(R.string.metadata_peak_listeners, stats.peakListeners) + newLine +
                 getString(R.string.metadata_max_listeners, stats.maxListeners) + newLine +
                 getString(R.string.metadata_bitrate, stats.bitrate);
            } else {
              trackInfoTitle = trackItem.title;
              trackInfoShoutcast = "";
            }
            // The info shown here has no artist, album or year, so these are emptied and their
            // rows hide in onPrepareDialog.
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = trackItem.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);
            isNewHtml(trackItem.url);
          }
        });
    }
  }

  /**
   * The lookup has delivered, so the task is no longer running.
   */
  void clearTrackInfo() {
    trackInfoTask = null;
  }

  /**
   * New track details start the dialog at its top.
   */
  void updateTrackInfoViews() {
    trackInfoScrollY = 0;
  }

  /**
   * The pending item has been answered.
   */
  void refreshTrackInfo() {
    pendingTrackItem = null;
  }

  /**
   * Returns false for a null url or one equal to lastBadHtml; onPrepareDialog uses that to skip a
   * fresh stream lookup.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Null or empty messages are dropped. The toast is made once with empty text and its text is
   * replaced for each message.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (statusToast == null) {
        statusToast = Toast.makeText(Radio25434.this, "", Toast.LENGTH_SHORT);
      }
      if (statusToast != null) {
        statusToast.setText(message);
        statusToast.show();
      }
    }
  }

  /**
   * The mode is written to both the activity's and the service's playlist, which can be the same
   * object. It is then stored as the enum name under PLAYLIST_MODE in a preferences file named for
   * AudioActivity, not this activity's own getPreferences file. commit writes synchronously.
   */
  private void setPlaylistMode(Playlist.ShuffleMode newMode, String successMessage) {
    if (playlist != null) {
      playlist.shuffleMode = newMode;
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = newMode;
    }
    SharedPreferences prefs =
       getSharedPreferences("com.mivorio.dev137436.app217465.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", newMode.name());
        editor.commit();
      }
    }
    if (successMessage != null && successMessage.length() > 0) {
      showToast(successMessage);
    }
  }

  /**
   * The service takes the mode through its setter, while the activity's playlist gets the field
   * directly. The enum name goes under REPEAT_MODE in the same AudioActivity preferences file.
   */
  private void setRepeatMode(Playlist.RepeatMode newMode, String successMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(newMode);
    }
    if (playlist != null) {
      playlist.repeatMode = newMode;
    }
    SharedPreferences prefs =
       getSharedPreferences("com.mivorio.dev137436.app217465.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", newMode.name());
        editor.commit();
      }
    }
    if (successMessage != null && successMessage.length() > 0) {
      showToast(successMessage);
    }
  }

  /**
   * A missing key yields OFF. A stored name that is not a RepeatMode constant makes valueOf throw
   * IllegalArgumentException.
   */
  private Playlist.RepeatMode readRepeatMode() {
    SharedPreferences prefs =
       getSharedPreferences("com.mivorio.dev137436.app217465.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      return Playlist.RepeatMode.valueOf(
         prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    return Playlist.RepeatMode.OFF;
  }

  /**
   * The same listener serves both buttons, and the callback tells them apart by its which
   * argument. A cancel goes only to onCancel.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener onClick,
                                 DialogInterface.OnCancelListener onCancel) {
    new AlertDialog.Builder(Radio25434.this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onClick)
        .setNegativeButton(android.R.string.cancel, onClick)
        .setOnCancelListener(onCancel)
        .create()
        .show();
  }

  /**
   * Pause is shown only while active and this playlist is the service's; otherwise play is shown.
   * Both views are looked up lazily because the controls come from a ViewStub.
   */
  private void updatePlayButtons(boolean active) {
    boolean showPause = (active && isPlaylistActive());
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Code 50 comes back from the system write-settings screen opened by requestWriteSettings. If
    // writing is now allowed and both pending values are set, the request goes on to the storage
    // permission step; otherwise it is dropped.
    if (requestCode == 50) {
      // Returned from the write settings screen.
      if (canWriteSettings()) {
        if (pendingRequestType != -1 && pendingPosition != -1) {
          applyWithPermission(pendingRequestType, pendingPosition);
        }
      } else {
        pendingRequestType = -1;
        pendingPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * Opens the system screen where this package can be allowed to modify system settings; the
   * answer comes back through onActivityResult with code 50.
   */
  private void requestWriteSettings(final int type, final int trackIndex) {
    pendingRequestType = type;
    pendingPosition = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
       new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                String packageName = "com.mivorio.dev137436.app217465";
                intent.setData(Uri.parse("package:" + packageName));
                startActivityForResult(intent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestType = -1;
                pendingPosition = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestType = -1;
            pendingPosition = -1;
          }
        });
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    // Each button sends an action intent to the running service's class. Prev and next go to the
    // service only when it holds this playlist; otherwise they move the local index and redraw the
    // list, and a missing playlist shows an error.
    if (view != null) {
      final int id = view.getId();
      if (id == R.id.play) {
        // Start playing.
        if (audioService != null) {
          // Handing over the playlist first makes the play action use this list. The current index
          // goes with it, or 0 when there is no playlist.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent svcIntent =
             new Intent(audioService.getPlayAction(),
                null, Radio25434.this, audioService.getClass());
          svcIntent.putExtra("com.mivorio.dev137436.app217465.extra.TRACK_INDEX",
             playlist != null ? playlist.getCurrentIndex() : 0);
          svcIntent.putExtra("com.mivorio.dev137436.app217465.extra.PLAYER_TYPE", 3);
          startService(svcIntent);
          buildEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent svcIntent =
             new Intent(audioService.getPauseAction(),
                null, Radio25434.this, audioService.getClass());
          startService(svcIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent svcIntent =
             new Intent(audioService.getStopAction(),
                null, Radio25434.this, audioService.getClass());
          startService(svcIntent);
        }
      } else if (id == R.id.prev) {
        if (isPlaylistActive()) {
          Intent svcIntent =
             new Intent(audioService.getPreviousAction(),
                null, Radio25434.this, audioService.getClass());
          startService(svcIntent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Radio25434.this,
                         R.string.error_no_playlist,
                         Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlaylistActive()) {
          Intent svcIntent =
             new Intent(audioService.getNextAction(),
                null, Radio25434.this, audioService.getClass());
          startService(svcIntent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Radio25434.this,
                         R.string.error_no_playlist,
                         Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode, and confirms with
        // a toast.
        Playlist.ShuffleMode mode = getPlaylistMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                          getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                          getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, reading the stored mode instead of the
        // playlist's.
        Playlist.RepeatMode mode = readRepeatMode();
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
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // onCreateContextMenu puts the track index in the item id and the action in the group id. An
    // id of -1 carries no track and goes to the superclass.
    final int position = item.getItemId();
    boolean handled;
    if (position != -1) {
      handled = true;
      switch (item.getGroupId()) {
        // Groups 1 to 3 need two grants in turn: system write-settings (checked only on API 23 and
        // up), then storage through applyWithPermission. The track index is kept while the user
        // decides.
        case 1:
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              applyWithPermission(1, position);
            } else {
              requestWriteSettings(1, position);
            }
          }
          break;
        case 2:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              applyWithPermission(2, position);
            } else {
              requestWriteSettings(2, position);
            }
          }
          break;
        case 3:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              applyWithPermission(3, position);
            } else {
              requestWriteSettings(3, position);
            }
          }
          break;
        case 4:
          if (shareEnabled) {
            Intent currentIntent = null;
            if (playlist != null) {
              AudioItem trackItem = playlist.getItem(position);
              if (trackItem != null) {
                String description = describeItem(trackItem);

                // describeItem wraps its text in listening_to, so this fallback to the default
                // color name is reached only when that string comes out empty.
                if (description.length() == 0) {
                  description = getString(R.string.listening_to,
                     ThemeColors.getColorName(this, defaultColor));
                }

                // Text-only share through the system chooser flow of ACTION_SEND.
                currentIntent = new Intent(Intent.ACTION_SEND);
                currentIntent.setType("text/plain");
                currentIntent.putExtra(Intent.EXTRA_TEXT, description);
              } else {
                Toast.makeText(Radio25434.this,
                               R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(Radio25434.this,
                             R.string.error_no_playlist,
                             Toast.LENGTH_LONG).show();
            }
            if (currentIntent != null) {
              startActivity(currentIntent);
            }
          }
          break;
        case 6:
          // Track info.
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
              trackItem.type.isLive();
              // The item is stored before showDialog(3) because onPrepareDialog reads
              // pendingTrackItem to start the lookup.
              pendingTrackItem = trackItem;
              showDialog(3);
            }
          }
          break;
        case 11:
          // Download and play.
        case 12:
          // Download.
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null &&
                trackItem.isDownloadable() && !trackItem.type.isLive()) {
              // Groups 11 and 12 share this path; only 11 asks the cache to start playback after
              // downloading. Live or non-downloadable items are skipped.
              boolean autoplay = (item.getGroupId() == 11);
              // A bound cache service is called directly; otherwise an intent starts
              // AudioCacheService with the url and the autoplay flag.
              if (audioCacheService != null) {
                audioCacheService.startDownload(trackItem.url, false, autoplay);
              } else {
                Intent cacheIntent =
                   new Intent("com.mivorio.dev137436.app217465.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(),
                      AudioCacheService.class);
                cacheIntent.putExtra(
                   "com.mivorio.dev137436.app217465.extra.FROM_URI", trackItem.url);
                cacheIntent.putExtra(
                   "com.mivorio.dev137436.app217465.extra.AUTOPLAY", autoplay);
                startService(cacheIntent);
              }
              if (autoplay) {
                buildEventName();
                getActivityTitleForAnalytics();
              }
            }
          }
          break;
        case 13:
          // Cancel.
          if (playlist != null && audioCacheService != null) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
              audioCacheService.cancelDownload(trackItem.url);
            }
          }
          break;
        case 14:
          playTrack(position);
          buildEventName();
          getActivityTitleForAnalytics();
          break;
        case 15:
          playTrack(position);
          buildEventName();
          getActivityTitleForAnalytics();
          break;
        case 16: {
          // Pause item.
          final boolean pause;
          if (audioService != null && playlist != null) {
            // Pause acts only on the track the service is currently on, in this same playlist; a
            // pause for any other row is ignored.
            pause = (playlist.isSameAs(audioService.getPlaylist()) &&
               playlist.isCurrentIndex(position));
          } else {
            pause = false;
          }
          if (pause) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent pauseIntent =
               new Intent(audioService.getPauseAction(),
                  null, Radio25434.this, audioService.getClass());
            startService(pauseIntent);
          }
          break;
        }
        case 17:
          // Stop item.
          final boolean stop;
          // Same guard as pause: stop reaches the service only for the service's current track of
          // this playlist.
          if (audioService != null && playlist != null) {
            stop = (playlist.isSameAs(audioService.getPlaylist()) &&
               playlist.isCurrentIndex(position));
          } else {
            stop = false;
          }
          if (stop) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent stopIntent =
               new Intent(audioService.getStopAction(),
                  null, Radio25434.this, audioService.getClass());
            startService(stopIntent);
          }
          break;
        case 18: {
          // Reset item.
          boolean reset = false;
          // For the playing track, both the service position and the cached progress go to 0. For
          // any other track, only the cache progress is reset, which needs the bound cache
          // service. The list is redrawn only if something was reset.
          if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(position)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              audioService.resetPosition();
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUrl(position), 0);
              }
              reset = true;
            } else {
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUrl(position), 0);
                reset = true;
              }
            }
            if (reset) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        case 19:
          // Remove.
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
               // Deletes the cached file for the track, through the bound service or by intent.
               if (audioCacheService != null) {
                 audioCacheService.deleteFile(trackItem.url);
               } else {
                 Intent cacheIntent =
                    new Intent("com.mivorio.dev137436.app217465.AudioCache.action.DELETE",
                       null, getApplicationContext(),
                       AudioCacheService.class);
                 cacheIntent.putExtra(
                    "com.mivorio.dev137436.app217465.extra.FROM_URI", trackItem.url);
                 startService(cacheIntent);
               }
            }
          }
          break;
        default: {
          handled = super.onContextItemSelected(item);
          break;
        }
      }
    } else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  private void savePlaylist() {
    // The intent carries only the file name; the playlist itself travels through the manager's
    // static current playlist, set just before the service starts.
    Intent intent =
       new Intent("com.mivorio.dev137436.app217465.Radio25434.PlaylistManager.action.SAVE",
          null, Radio25434.this, Radio25434_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev137436.app217465." +
                    "PlaylistManager.extra.FILENAME",
                    "Radio25434_playlist.json");
    Radio25434_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private static String buildEventName() {
    // Returns "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  private void startSetRingtone(int trackIndex, int type) {
    // Checks run in order, each failure showing a toast: external storage mounted, a playlist, a
    // valid item, not a live stream, and telephony when the type is a ringtone. Then item, folder
    // and type go to SetRingtoneService.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (item != null) {
          if (!item.type.isLive()) {
            if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
              Intent ringtoneIntent =
                 new Intent(Radio25434.this, SetRingtoneService.class);
              ringtoneIntent.putExtra(
                 "com.mivorio.dev137436.app217465.SetRingtoneService.AUDIO_ITEM", item);
              ringtoneIntent.putExtra(
                 "com.mivorio.dev137436.app217465.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              ringtoneIntent.putExtra(
                 "com.mivorio.dev137436.app217465.SetRingtoneService.RINGTONE_TYPE", type);
              startService(ringtoneIntent);
            } else {
              Toast.makeText(Radio25434.this,
                             R.string.unable_to_set_ringtone_on_wifi,
                             Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(Radio25434.this,
                           getString(R.string.unable_to_set_live_stream,
                              getRingtoneTypeName(type)),
                           Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(Radio25434.this,
                         R.string.error_could_not_get_selected_item,
                         Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(Radio25434.this,
                       R.string.error_no_playlist,
                       Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(Radio25434.this,
                     getString(R.string.unable_to_set_no_external_storage,
                        getRingtoneTypeName(type)),
                     Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the three RingtoneManager types are accepted; any other value throws. Callers here pass
   * just those three.
   */
  private String getRingtoneTypeName(int type) {
    String typeName;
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
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return typeName;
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
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  private boolean hasPhoneService() {
    // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false.
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private void expandPlaylist() {
    // Builds a playlist shell with this activity's id and modes and stores it statically. It then
    // asks the manager to expand it from the four resource arrays and save to the JSON file
    // afterwards. The refresh spinner stays until EXPANDED or an ERROR_EXPANDING broadcast.
    Intent intent =
       new Intent("com.mivorio.dev137436.app217465.Radio25434.PlaylistManager.action.EXPAND",
          null, getApplicationContext(), Radio25434_PlaylistManager.class);
    Playlist.PlaylistBuilder builder =
       new Playlist.PlaylistBuilder(Radio25434.this);
    builder.id = "Radio25434/radio_playlist_217465_137436_25434";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.className = getClass().getName();
    Playlist p = builder.build();
    Radio25434_PlaylistManager.setCurrentPlaylist(p);
    intent.putExtra(
        "com.mivorio.dev137436.app217465.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio25434_track_files);
    intent.putExtra(
        "com.mivorio.dev137436.app217465.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio25434_track_titles);
    intent.putExtra(
        "com.mivorio.dev137436.app217465.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio25434_track_descriptions);
    intent.putExtra(
        "com.mivorio.dev137436.app217465.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio25434_track_types);
    intent.putExtra(
        "com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME",
        "Radio25434_playlist.json");
    intent.putExtra(
        "com.mivorio.dev137436.app217465.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    startService(intent);
    showRefreshAction();
  }

  private void refreshList() {
    if (recyclerView != null) {
      // The first call creates the adapter with this activity as both the click and context menu
      // listener; later calls only swap the playlist.
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(Radio25434.this,
           Radio25434.this, Radio25434.this, playlist,
               R.layout.audio_list_row_radio25434));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      // Scrolls back to the row stored by savePlaybackState, defaulting to the top.
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }
      if (autoPlayPending && playlist != null && audioService != null) {
        boolean connect = playlist.isSameAs(audioService.getPlaylist());
        // A pending autoplay starts only when the service is stopped, or paused on another list;
        // it never interrupts a paused session of this same list. The flag clears either way.
        if (audioService.isStopped() || (audioService.isPaused() && !connect)) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * Precedence: the stored preference, then the activity playlist's mode, then the service's, then
   * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    SharedPreferences prefs =
       getSharedPreferences("com.mivorio.dev137436.app217465.AudioActivity", Context.MODE_PRIVATE);
    String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
    Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
   * Moves the playlist index, then looks the item up through the adapter, so nothing is sent
   * unless the adapter has a row at that index. The same play intent is used to bind when no
   * binding exists yet; otherwise the now-playing display refreshes at once.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent =
         new Intent(audioService.getPlayAction(),
            null, Radio25434.this, audioService.getClass());
      intent.putExtra("com.mivorio.dev137436.app217465.extra.TRACK_INDEX", index);
      startService(intent);
      // Dropping the cached view makes updateNowPlaying write the new track's title.
      trackTitleView = null;
      if (!audioServiceBound) {
        bindRequested = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateNowPlaying();
      }
    }
  }

  /**
   * True only when both exist and the service's playlist is the same list as this one, by
   * isSameAs.
   */
  private boolean isPlaylistActive() {
    return (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * Broadcasts from the audio service are ignored unless the service holds this activity's
   * playlist, so another screen's playback does not change these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
      final String action = intent.getAction();
      if (isPlaylistActive()) {
        if ("com.mivorio.dev137436.app217465.broadcast.STATE_CHANGED".equals(action)) {
          final String stateName = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.STATE");
          intent.getIntExtra("com.mivorio.dev137436.app217465.extra.PLAYER_TYPE", 0);
          // The state travels as an enum name and is parsed with valueOf.
          final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
          switch (state) {
            // Preparing and Playing stop any blinking and show the time; Preparing also resets the
            // seek bar and time to zero.
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayButtons(true);
              if (progressBlinker != null &&
                  currentTimeView != null) {
                progressBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              break;
            case Playing:
              updateNowPlaying();
              updatePlayButtons(true);
              if (progressBlinker != null &&
                  currentTimeView != null) {
                progressBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            case Paused:
              updatePlayButtons(false);
              if (progressBlinker != null) {
                progressBlinker.start();
              }
              break;
            // Stopped resets the position and blanks the title unless it already shows no_track.
            case Stopped:
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              updatePlayButtons(false);
              if (progressBlinker != null &&
                  currentTimeView != null) {
                progressBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              if (statusText != null
                 && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            default:
              break;
          }
          // Rows are redrawn after any state change so that each row can reflect the new playback
          // state.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.mivorio.dev137436.app217465.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            final int position = intent.getIntExtra("com.mivorio.dev137436.app217465.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            final int position = intent.getIntExtra("com.mivorio.dev137436.app217465.extra.SEEK_POSITION", 0);
            setCurrentTime(TimeFormatter.format(position));
          }
        } else if ("com.mivorio.dev137436.app217465.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String title = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.NOW_PLAYING_TEXT");
          // An empty text shows no_track. A real title that arrives while the service is stopped
          // and the display holds something other than no_track is blanked instead.
          if (title == null || title.length() == 0) {
            title = getString(R.string.no_track);
          } else if (audioService != null &&
                     audioService.getState() == AudioService.PlaybackState.Stopped &&
                     statusText != null &&
                     !statusText.equals(getString(R.string.no_track))) {
            title = "";
          }
          setTrackTitle(title);
        } else if ("com.mivorio.dev137436.app217465.broadcast.ERROR".equals(action)) {
          String message = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.ERROR_MESSAGE");
          if (message != null) {
            setTrackTitle(message);
          }
        }
      }
    }
  }

  private void updateNowPlaying() {
    // Works only when this playlist is the service's. The title is rewritten only when the cached
    // view was dropped, and the one-second progress loop starts only while playing.
    if (audioService != null && isPlaylistActive()) {
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        if (position != -1) {
          setCurrentTime(TimeFormatter.format(position));
        } else {
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          if (currentTimeView != null) {
            currentTimeView.postDelayed(progressUpdater, 1000L);
          }
        }
      } else {
        setCurrentTime("0:00");
      }
      updatePlayButtons(audioService.isPlaying());
    }
  }

  private void setCurrentTime(String title) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(title);
    }
  }

  private void setTrackTitle(String title) {
    // statusText is recorded before the view lookup, so a title set before the layout exists is
    // still saved and restored.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev137436.app217465.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev137436.app217465.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev137436.app217465.Radio25434.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Worked out before playlist is replaced, so it compares the service with the list that
        // was showing before this load.
        boolean connectToActiveService =
           (audioService != null &&
            (audioService.getPlaylist() == null ||
             audioService.getPlaylist().isSameAs(playlist)));
        // Stored repeat and shuffle choices override whatever modes the loaded list carries.
        Playlist.RepeatMode repeatMode = readRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist newPlaylist = Radio25434_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Restore current track if it differs.
          if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean compatible = true;
            // Reconciling with a service list: a list that matches in full keeps its index; the
            // same list with different content looks the service's current item up by item, then
            // by url. Example: if the service's item sits at index 5 of the loaded list, the index
            // becomes 5. A different list is incompatible and the service is left alone.
            if (servicePlaylist != null) {
              Playlist.prepare();
              if (!servicePlaylist.matches(playlist)) {
                if (servicePlaylist.isSameAs(playlist)) {
                  int index = servicePlaylist.getCurrentIndex();
                  if (index == -1 ||
                     !AudioItem.areSame(
                        servicePlaylist.getItem(index),
                        audioService.getCurrentItem())) {
                    AudioItem item =
                       audioService.getCurrentItem();
                    if (item != null) {
                      index = playlist.indexOf(item);
                      if (index == -1) {
                        index = playlist.indexOf(item.url);
                      }
                    } else {
                      index = -1;
                    }
                  }
                  if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                  }
                } else {
                  compatible = false;
                }
              }
              if (compatible) {
                // The service's playback state is copied so that row drawing and savePlaybackState
                // see it.
                playlist.state = audioService.getState();
              }
            }
            if (compatible) {
              audioService.setPlaylist(playlist);
              audioService.playerType = 3;
            }
          }
          // The list is redrawn first, then the reconciled playlist is saved back to the JSON
          // file.
          refreshList();
          savePlaylist();
          if (connectToActiveService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updateNowPlaying();
          // A service found paused on this list gets the blinking time display again.
          if (audioService != null && isPlaylistActive() &&
              audioService.getState() == AudioService.PlaybackState.Paused) {
            if (progressBlinker != null) {
              progressBlinker.start();
            }
          }
        }
      } else if ("com.mivorio.dev137436.app217465.Radio25434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Nothing saved to load, so the playlist is built by expanding its resources instead.
        expandPlaylist();
      } else if ("com.mivorio.dev137436.app217465.Radio25434.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handling as a load, without a save here (the expand request asked for one) and
        // without the now-playing refresh; the refresh spinner then stops.
        boolean connectToActiveService =
           (audioService != null &&
            (audioService.getPlaylist() == null ||
             audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode repeatMode = readRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist newPlaylist = Radio25434_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Restore current track if it differs.
          if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean compatible = true;
            if (servicePlaylist != null) {
              Playlist.prepare();
              if (!servicePlaylist.matches(playlist)) {
                if (servicePlaylist.isSameAs(playlist)) {
                  int index = servicePlaylist.getCurrentIndex();
                  if (index == -1 ||
                     !AudioItem.areSame(
                        servicePlaylist.getItem(index),
                        audioService.getCurrentItem())) {
                    AudioItem item =
                       audioService.getCurrentItem();
                    if (item != null) {
                      index = playlist.indexOf(item);
                      if (index == -1) {
                        index = playlist.indexOf(item.url);
                      }
                    } else {
                      index = -1;
                    }
                  }
                  if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                  }
                } else {
                  compatible = false;
                }
              }
              if (compatible) {
                playlist.state = audioService.getState();
              }
            }
            if (compatible) {
              audioService.setPlaylist(playlist);
              audioService.playerType = 3;
            }
          }
          refreshList();
          if (connectToActiveService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        hideRefreshAction();
      } else if ("com.mivorio.dev137436.app217465.Radio25434.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only an ERROR_EXPANDING status stops the spinner. The status arrives as an enum name,
        // and valueOf throws on an unknown one.
        final String statusName =
            intent.getStringExtra(
                "com.mivorio.dev137436.app217465." +
                "PlaylistManager.extra.STATUS");
        if (statusName != null) {
           switch (PlaylistStatus.valueOf(statusName)) {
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

  private boolean canWriteSettings() {
    // Below API 23 there is no per-app write-settings grant, so writing counts as allowed.
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
       Settings.System.canWrite(Radio25434.this) : true);
  }

  private void showRefreshAction() {
    // Expanding the refresh item shows its progress view. If the menu is not built yet, the
    // request is remembered for onCreateOptionsMenu.
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  @Override
  public void onCreate(Bundle instanceState) {
    // The radio controls go into a ViewStub. The buttons are then wired, the list is set up, saved
    // state is restored, and a way to get the playlist is chosen.
    super.onCreate(instanceState);
    setToolbarTitle(R.string.Radio25434_activity_title);
    ViewStub stub =
       (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      View controls = stub.inflate();
      if (controls == null) {
        stub.setVisibility(View.GONE);
      }
    }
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
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (defaultColor == -1) {
      defaultColor = ThemeColors.getDefaultColor(this);
    }
    final boolean instanceStateSaved;
    if (instanceState != null) {
      showingTrackInfo = instanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = instanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem)instanceState.getParcelable("GettingTrackInfo");
      // True when a lookup was pending or the info dialog was open; either case makes the load
      // below use a max age of 0.
      instanceStateSaved = (pendingTrackItem != null || showingTrackInfo);
      trackInfoTitle = instanceState.getString("TrackInfoTitle");
      trackInfoAlbum = instanceState.getString("TrackInfoAlbum");
      trackInfoArtist = instanceState.getString("TrackInfoArtist");
      trackInfoYear = instanceState.getString("TrackInfoYear");
      trackInfoShoutcast = instanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = instanceState.getString("TrackInfoDescription");
      trackInfoScrollY = instanceState.getInt("TrackInfoScrollY", 0);
      statusText = instanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = instanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = instanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = instanceState.getBoolean("PlaylistIsExpandable");
    } else {
      instanceStateSaved = false;
    }
    autoPlayPending = false;
    // When the manager is not already busy: expandable lists go through loadPlaylist, and others
    // are built at once from the resource arrays and shown.
    if (!Radio25434_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio25434_track_types,
          R.array.Radio25434_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        long maxStaleTime = 86400000L;
        if (showingTrackInfo || instanceStateSaved) {
          maxStaleTime = 0;
        }
        loadPlaylist(maxStaleTime);
      } else {
        Playlist.PlaylistBuilder builder =
           new Playlist.PlaylistBuilder(Radio25434.this);
        builder.id = "Radio25434/radio_playlist_217465_137436_25434";
        builder = builder.fromResources(this,
            R.array.Radio25434_track_files,
            R.array.Radio25434_track_titles,
            R.array.Radio25434_track_descriptions,
            R.array.Radio25434_track_types);
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        playlist = builder.build();
        refreshList();
      }
    } else {
      // The manager is already working, so its broadcast will deliver the list. Flags are only
      // rebuilt on a fresh start, and the spinner shows while an expansion runs.
      if (instanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio25434_track_types,
            R.array.Radio25434_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio25434_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    // Volume keys on this screen adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    final WindowManager windowManager =
          (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // -1 asks applyThemeColor to take the text color from the toolbar theme.
    applyThemeColor(-1);
  }

  @Override
  protected void onToolbarSwatchReady(int color, int controlsHintColor) {
    // -1 means no swatch color, and leaves the controls background unchanged.
    if (color != -1) {
      toolbarColor = color;
      LinearLayout musicControls =
         (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColor(controlsHintColor);
  }

  private void applyThemeColor(int color) {
    // With -1, primaryColor becomes the toolbar theme's text color when the theme attribute
    // resolves; otherwise the given color is used. SRC_IN tinting keeps each icon's shape but
    // replaces its colors.
    if (color == -1) {
      int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (theme != 0) {
        primaryColor = ThemeUtils.getTextColor(
           ThemeUtils.obtainTheme(this, theme));
      }
    } else {
      primaryColor = color;
    }
    secondaryColor = primaryColor;
    int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (theme != 0) {
      secondaryColor = ThemeUtils.getAccentColor(
         ThemeUtils.obtainTheme(this, theme), primaryColor);
    }
    ImageView button;

    button = (ImageView)findViewById(R.id.play);
    if (button != null) {
      button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    button = (ImageView)findViewById(R.id.pause);
    if (button != null) {
      button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView timeView = (TextView)findViewById(R.id.track_title);
    if (timeView != null) {
      timeView.setTextColor(primaryColor);
    }

    timeView = (TextView)findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(primaryColor);
    }

    button = (ImageView)findViewById(R.id.stop);
    if (button != null) {
      button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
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
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio25434_activity_title);
  }

  @Override
  protected void onStart() {
    // Rereads the play mode, then binds once. Each receiver is registered only if its field is
    // null, and onStop unregisters and nulls all three, so receivers are never registered twice.
    super.onStart();
    streamingMode = PodcastPreferences.getPlayMode(Radio25434.this);
    if (!audioServiceBound && !bindRequested) {
        bindRequested = true;
        Intent intent =
           new Intent("com.mivorio.dev137436.app217465.audio.action.START",
              null, Radio25434.this, AudioService.class);
        intent.putExtra("com.mivorio.dev137436.app217465.extra.PLAYER_TYPE", 3);
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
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
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app217465.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev137436.app217465.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev137436.app217465.Radio25434.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev137436.app217465.Radio25434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev137436.app217465.Radio25434.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev137436.app217465.Radio25434.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev137436.app217465.Radio25434.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }
    updateNowPlaying();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Stores the scroll position and playback state every time the screen leaves the foreground.
    savePlaybackState();
    retainedInstance = false;
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Expandable lists are saved on stop unless a save is already running.
    if (playlistExpandable) {
      if (!Radio25434_PlaylistManager.isSaving(this)) {
        savePlaylist();
      }
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinds when a bind was made or only requested; the two flags reset together so onStart
    // binds again.
    if (audioServiceBound || bindRequested) {
      unbindService(audioConnection);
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
    // Cached views are dropped so that the next start looks them up again and rewrites the title.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
    // onServiceConnected starts the blinker again after onStart binds, if still paused.
    if (progressBlinker != null &&
        currentTimeView != null) {
      progressBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks a configuration-change restart; onPause sets the flag back to false.
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // A lookup still running is cancelled so that it cannot post dialog work to a destroyed
    // activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // On return, an expandable list is expanded again if the manager's status is EXPANDED, or
    // reloaded with a one-day max age if it is SAVED.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio25434_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only a lookup in progress is stored, so onCreate can tell it apart from a finished one.
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read only while the dialog is open and its view exists; otherwise no
    // value is stored and onCreate gets 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected Dialog onCreateDialog(final int id) {
    Dialog dialog;
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(Radio25434.this)
           .setTitle(R.string.track_info_dialog_title)
           .setView(trackInfoView)
           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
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
      case 3: {
        ProgressDialog progress = new ProgressDialog(Radio25434.this);
        dialog = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                if (trackInfoTask != null) {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  pendingTrackItem = null;
                  removeDialog(3);
                }
              }
            });
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /*
   * Called immediately before showing the dialog.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      // Live items query the stream url, unless isNewHtml rules it out, in which case the info
      // shows with empty stats. Assets are read through an AssetFileDescriptor, and other urls
      // through UrlMetadataTask.
      case 3: {
        if (pendingTrackItem != null) {
          final AudioItem trackItem = pendingTrackItem;
          if (trackItem.type.isLive()) {
            if (isNewHtml(trackItem.url)) {
              pendingTrackItem = trackItem;
              Radio25434LoadListener listener =
                 new Radio25434LoadListener(this, trackItem);
              MetadataTask task = new MetadataTask(listener);
              trackInfoTask = task;
              task.execute(trackItem.url);
            } else {
              showTrackInfo(trackItem, StreamStats.empty());
            }
          } else {
            pendingTrackItem = trackItem;
            Radio25434TrackInfoCallback listener = new Radio25434TrackInfoCallback(this, trackItem);
            if (trackItem.isAsset()) {
              AssetMetadataTask task = new AssetMetadataTask(listener);
              trackInfoTask = task;
              try {
                String asset = trackItem.url;
                String folder = playlist != null ? playlist.folder : null;
                // A non-empty folder is prefixed, so folder "radio" with url "a.mp3" opens
                // "radio/a.mp3".
                if (folder != null && !"".equals(folder)) {
                  asset = folder + "/" + asset;
                }
                AssetFileDescriptor afd = getAssets().openFd(asset);
                task.execute(afd);
              } catch (IOException ie) {
                ie.printStackTrace();
                trackInfoTask = null;
                pendingTrackItem = null;
                if (handler != null) {
                  handler.post(new Radio25434ShowInfoTask(Radio25434.this, trackItem));
                }
              }
            } else {
              UrlMetadataTask task = new UrlMetadataTask(listener);
              trackInfoTask = task;
              task.execute(trackItem.url);
            }
          }
        } else {
          // With no pending item, nothing can be looked up, so a toast task is posted instead.
          if (handler != null) {
            handler.post(new Radio25434ToastTask(Radio25434.this));
          }
        }
        break;
      }
      case 2: {
        // Each of the artist, album, year, stream and description sections is shown only when its
        // text is non-empty. The title falls back to the track_has_no_title string.
        if (showingTrackInfo && trackInfoView != null) {
          TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (title != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              title.setText(trackInfoTitle);
            } else {
             title.setText(getString(R.string.track_has_no_title));
            }
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
          TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
          TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
          TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
          TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so that the scroll runs after the dialog lays out the new text; scrolling
                // before layout would be limited by the old content height.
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
        break;
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // The share item stays only when showShareAction is set. The refresh item stays only for
    // expandable lists, and a spinner request made before the menu existed is replayed here.
    if (showShareAction) {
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
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    // A superclass overload gets the inflater and the menu, with false as its last argument.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  private void savePlaybackState() {
    if (layoutManager != null) {
      // Saves the first fully visible row, using 0 when no row is fully visible (-1). Playback
      // state and the current index are added only when a playlist exists, all in this activity's
      // own preferences.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case R.id.share: {
        // Share text comes first from the service's now-playing text plus the url for a remote
        // item, then from the current playlist item, then from the default color name.
        String description = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 &&
              !title.equals(getString(R.string.no_track))) {
            description = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            if (currentItem.isRemote()) {
              if (description.length() > 0) {
                description += " ";
              }
              description += currentItem.url;
            }
          }
        } else if (playlist != null && (playlist.getCurrentIndex() != -1)) {
          description = describeItem(playlist.getCurrentItem());
        }
        if (description.length() == 0) {
          description = getString(R.string.listening_to, ThemeColors.getColorName(this, defaultColor));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, description);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.stop:
        if (audioService != null) {
          Intent svcIntent =
             new Intent(audioService.getStopAction(),
                null, Radio25434.this, audioService.getClass());
          startService(svcIntent);
        }
        handled = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(Radio25434.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // Saves the scroll position before the expansion replaces the list, so refreshList can
        // scroll back.
        savePlaybackState();
        expandPlaylist();
        buildEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.shuffle_mode_on:
        // Shuffle choices return false, so the superclass still sees the item after the mode is
        // stored.
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.repeat_mode_off:
        // Repeat choices need a playlist; without one, the item falls through to the superclass.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      default:
        handled = false;
        break;
    }
    return (handled || super.onOptionsItemSelected(item));
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The request code is the sound type from applyWithPermission. An empty grant array means the
    // request was cancelled, and nothing is set. Pending values clear after every outcome,
    // including unknown codes.
    switch (requestCode) {
      case 1:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestType = -1;
    pendingPosition = -1;
  }

  /**
   * Walks the playlist off the main thread, aligning each cache entry with the files on disk and
   * with the service's playback. It returns true when any entry changed, and onPostExecute then
   * redraws the list.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio25434 owner;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] args) {
      boolean changed;
      if (owner.playlist != null && owner.audioCacheService != null) {
        // With caching off, every entry marked as downloaded is reset to not downloaded, because
        // hasOSFile below needs keepCached.
        boolean keepCached = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isDownloadEnabled();
        if (owner.audioService != null) {
          // When the service plays another list, the current item becomes AudioItem.empty(), so no
          // row counts as current.
          boolean matchedService = owner.playlist.isSameAs(owner.audioService.getPlaylist());
          AudioItem currentItem = (matchedService ?
             owner.audioService.getCurrentItem() : AudioItem.empty());
          changed = false;
          for (int i = 0, size = owner.playlist.size(); i < size && !isCancelled(); ++i) {
            AudioItem trackItem = owner.playlist.getItem(i);
            if (trackItem != null) {
              String url = trackItem.url;
              boolean isCurrentItem = (trackItem.isSameAs(currentItem));
              if (owner.audioCacheService.hasItem(url)) {
                CacheItem item = owner.audioCacheService.getCacheItem(url);
                if (item.downloaded) {
                  boolean hasOSFile =
                     (keepCached &&
                      owner.audioCacheService != null &&
                      url != null && url.length() > 0 &&
                      new File(owner.audioCacheService.getFilePath(url)).exists());
                  if (!hasOSFile) {
                    owner.audioCacheService.setDownloaded(url, false);
                    changed = true;
                  }
                }
                CacheItem.CacheState state = item.state;
                // Queued entries start downloading only when auto download is on and the track is
                // downloadable and not live.
                if (autoDownload &&
                    state == CacheItem.CacheState.QUEUED) {
                  if (trackItem.isDownloadable() &&
                      !trackItem.type.isLive()) {
                    owner.audioCacheService.startDownload(trackItem.url, false, false);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING ||
                            state == CacheItem.CacheState.STREAMING) &&
                           (!matchedService || !isCurrentItem)) {
                  owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's status follows the service: STREAMING or PLAYING while
              // playing, PAUSED when paused, unchanged otherwise.
              if (matchedService && isCurrentItem) {
                if (owner.audioService.isPlaying()) {
                  if (owner.audioService.isStreaming()) {
                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                    changed = true;
                  } else {
                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else if (owner.audioService.isPaused()) {
                  owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // With no service connected, only the downloaded-file check runs, and playback marks are
          // left as they are.
          changed = false;
          for (int i = 0, size = owner.playlist.size(); i < size && !isCancelled(); ++i) {
            AudioItem trackItem = owner.playlist.getItem(i);
            if (trackItem != null) {
              String url = trackItem.url;
              if (owner.audioCacheService.hasItem(url)) {
                CacheItem item = owner.audioCacheService.getCacheItem(url);
                if (item.downloaded) {
                  boolean hasOSFile =
                     (keepCached &&
                      owner.audioCacheService != null &&
                      url != null && url.length() > 0 &&
                      new File(owner.audioCacheService.getFilePath(url)).exists());
                  if (!hasOSFile) {
                    owner.audioCacheService.setDownloaded(url, false);
                    changed = true;
                  }
                }
              }
            }
          }
        }
      } else {
        changed = false;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object result) {
      boolean changed = ((Boolean)result).booleanValue();
      // A cancelled task leaves the list untouched even if it found changes.
      if (!isCancelled() && changed) {
        if (owner.recyclerView != null) {
          RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

}
