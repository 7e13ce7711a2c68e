/*
 * Shows a radio-style track list and drives playback through the bound AudioService. The list
 * comes either straight from resource arrays or from Radio25441_PlaylistManager, which loads,
 * expands and saves a JSON playlist file and replies with broadcasts. Button presses, list taps
 * and context menu items become intents to the audio service, the cache service or the ringtone
 * service. Results come back through the inner receivers, which update the buttons, time text,
 * title and rows. onStart binds the service and registers the receivers, and onStop undoes both,
 * so the service-backed fields are live only between those two calls. Track details for a row are
 * fetched by metadata tasks and shown in managed dialogs 2 and 3, whose state survives recreation
 * through the saved instance Bundle.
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
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * The activity is its own click listener for the player buttons, and it is passed to
 * PlaylistAdapter as both the row-tap listener and the context menu listener. Row taps and long
 * presses therefore arrive at onItemClick and onCreateContextMenu below.
 */
public class Radio25441 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.ActivityNavigator navigator;
    private static boolean enabled;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can save it and onCreate can restore it. Several branches compare it
     * with the no_track string.
     */
    private String statusText;
    /**
     * The three receiver fields are non-null only between onStart and onStop. The null checks in
     * onStart keep a receiver from being registered twice, and onStop sets each field back to null
     * after unregistering it.
     */
    private Radio25441.AudioServiceReceiver audioReceiver;
    private Radio25441.SetRingtoneReceiver ringtoneReceiver;
    private Radio25441.PlaylistManagerReceiver playlistReceiver;
    /**
     * Created elsewhere; onStop cancels it and drops the reference.
     */
    private Radio25441.CacheCheckTask cacheCheckTask;
    /**
     * View inflated for dialog 2 in onCreateDialog and reused by onPrepareDialog and
     * onSaveInstanceState to reach its fields and scroll view.
     */
    private View trackInfoView;
    /**
     * The track info fields hold what dialog 2 displays. They are filled by showTrackInfo or the
     * metadata callbacks, read by onPrepareDialog, and written to and read back from the instance
     * Bundle, so an open dialog shows the same text after a rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It must be set before showDialog(3), because
     * onPrepareDialog reads it to start the lookup. It is saved as a Parcelable so a restored
     * progress dialog knows what it was waiting for.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata lookup. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and set to null once a result is delivered.
     */
    Cancellable trackInfoTask;
    /**
     * Live stream URL compared in differsFromLastBad; a match skips the network lookup. It is
     * declared volatile so a write from another thread is visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Chooses the playlist path: true sends load and expand requests to
     * Radio25441_PlaylistManager, false builds the list directly from resource arrays in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first successful bind or refreshList plays track 0 and then clears the flag.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, or null while the options menu is not built or has the refresh entry
     * removed. startRefreshAnimation falls back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshItem;
    /**
     * Deferred request to show the refresh spinner. onCreateOptionsMenu acts on it once
     * refreshItem exists, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh entry. It is set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. The dialog's OK and cancel handlers clear it, so
     * a recreated activity does not reopen a dismissed dialog.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter. It can be replaced by the service's own instance on bind, or
     * by the manager's list when a load or expand broadcast arrives.
     */
    private Playlist playlist;
    private CacheItem.CacheState cacheState;
    /**
     * The player views are looked up lazily with findViewById. onStop nulls trackTitle and seekBar
     * so they are looked up again, and updateUi rewrites the title only while trackTitle is null.
     */
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView trackTitle;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    static {
        // Runs once when the class loads, so every instance shares one navigator.
        navigator = new MivorioActivity.ActivityNavigator();
        enabled = true;
    }

    /**
     * -1 means not resolved yet. onCreate fills it once from ThemeColors, and the share text
     * fallback turns it into a color name.
     */
    int defaultColor;
    /**
     * The two permission fields hold the pending sound request while a permission dialog or the
     * settings screen is open: the context menu group (1, 2 or 3) and the list index. -1 in either
     * field means nothing is pending.
     */
    private int permissionRequestCode;
    private int permissionItemId;
    /**
     * Last swatch color from onToolbarSwatchReady, used as the controls background.
     */
    private int toolbarColor;
    private PlayerType playMode;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the current toast
     * instead of stacking a second one.
     */
    private Toast toast;
    /**
     * Recomputed by applyToolbarColor: iconColor tints the play, pause and stop icons and the
     * title and time text, and tintColor is derived from it.
     */
    private int iconColor;
    private int tintColor;
    private boolean cacheBound;
    /**
     * The context menu entries for groups 1 to 4, and their handlers in onContextItemSelected, act
     * only when the matching flag is true.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * Controls whether the share entry stays in the options menu.
     */
    private boolean shareAvailable;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Almost every method null-checks it,
     * because a tap or broadcast can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound becomes true when the connection delivers the service. serviceBinding is true
     * from the bindService call until onStop. Together they keep onStart from binding twice.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Visibility phase of the blinking time text; it is flipped on every blink tick.
     */
    private boolean blinkOn;
    /**
     * Bound to the looper of the thread that constructs the activity. Metadata results and
     * fallback messages are posted through it so they reach the views on that thread.
     */
    private final Handler handler;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private RepeatingTask blinkTask;
    private Runnable progressUpdater;

    /**
     * Sets the default field values and builds the connections and runnables. None of them runs
     * until onStart binds or playback starts them.
     */
    public Radio25441() {
        this.defaultColor = -1;
        this.permissionRequestCode = -1;
        this.permissionItemId = -1;
        this.playMode = PlayerType.STREAM;
        this.toast = null;
        this.iconColor = -536870913;
        this.tintColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = false;
        this.shareAvailable = false;
        this.blinkOn = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        // Callbacks for the AudioService bind requested in onStart or playTrack.
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // audioService is null-checked in the steps below, so a null from serviceRef
                // leaves the flags set but skips the playlist work.
                Radio25441.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
                Radio25441.this.serviceBound = true;
                // Fills the title, time and buttons from the service as soon as it is available.
                Radio25441.this.updateUi();
                // If the service is paused on this activity's playlist, blinking resumes. onStop
                // had stopped it, and the receiver's Paused case would not run again for a pause
                // that happened while unbound.
                if(Radio25441.this.audioService != null && Radio25441.this.isPlaybackActive() && Radio25441.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio25441.this.blinkTask != null) {
                    Radio25441.this.blinkTask.start();
                }

                // Playlist reconciliation. If the service holds a non-empty list that isSameAs
                // ours, the activity adopts the service's instance so the current index and state
                // come from the service. If the service holds no list or an empty one, it is given
                // ours. A different non-empty list in the service is left alone, and so is the
                // activity's own list.
                if(Radio25441.this.playlist != null && Radio25441.this.audioService != null) {
                    Playlist servicePlaylist = Radio25441.this.audioService.getPlaylist();
                    if(servicePlaylist != null && servicePlaylist.size() != 0) {
                        if(Radio25441.this.playlist.isSameAs(servicePlaylist)) {
                            Radio25441.this.playlist = servicePlaylist;
                            Radio25441.this.audioService.playerType = 3;
                            Radio25441.this.audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)Radio25441.this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Radio25441.this.audioService.setPlaylist(Radio25441.this.playlist);
                        Radio25441.this.audioService.playerType = 3;
                        Radio25441.this.audioService.setAutoPlay(false);
                    }

                    // Requested auto-play happens only once a playlist is present, after the
                    // reconciliation above.
                    if(Radio25441.this.autoPlayFirst) {
                        Radio25441.this.playTrack(0);
                        Radio25441.this.autoPlayFirst = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy, so
                // calls made through it after a disconnect still reach the old object.
                Radio25441.this.serviceBound = false;
            }
        };
        // Delivers the cache service to the checks that use cacheService and tells it which cache
        // file this screen uses.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                Radio25441.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
                Radio25441.this.cacheBound = true;
                Radio25441.this.cacheService.switchCache("Radio25441_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Radio25441.this.cacheBound = false;
                // The cached state is dropped with the connection.
                Radio25441.this.cacheState = null;
            }
        };
        // Blinks the elapsed time while playback is paused
        this.blinkTask = new RepeatingTask(new Runnable() {
            @Override
            public final void run() {
                // VISIBLE (0) and INVISIBLE (4) are used instead of GONE, so the time text keeps
                // its space and the layout does not shift. Each run flips blinkOn, so two ticks
                // make one on-off cycle.
                if(Radio25441.this.timeCurrent != null) {
                    if(Radio25441.this.blinkOn) {
                        Radio25441.this.timeCurrent.setVisibility(0);
                    } else {
                        Radio25441.this.timeCurrent.setVisibility(4);
                    }

                    Radio25441.this.blinkOn = !Radio25441.this.blinkOn;
                }

            }
        });
        // Shows the service position and reposts itself one second later for as long as the
        // service reports playing, so the loop ends by itself when playback stops. A position of
        // -1 shows "0:00", and the same -1 is still passed to the seek bar. The repost goes
        // through the seek bar when it exists and otherwise through the time view.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if(Radio25441.this.audioService != null) {
                    int position;
                    if(Radio25441.this.seekBar != null) {
                        position = Radio25441.this.audioService.getPosition();
                        if(position != -1) {
                            Radio25441.this.seekBar.setProgress(position);
                            Radio25441.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            Radio25441.this.seekBar.setProgress(position);
                            Radio25441.this.setTimeText("0:00");
                        }

                        if(Radio25441.this.audioService.isPlaying()) {
                            Radio25441.this.seekBar.postDelayed(Radio25441.this.progressUpdater, 1000L);
                        }
                    } else {
                        position = Radio25441.this.audioService.getPosition();
                        if(position != -1) {
                            Radio25441.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            Radio25441.this.setTimeText("0:00");
                        }

                        if(Radio25441.this.audioService.isPlaying()) {
                            Radio25441.this.timeCurrent.postDelayed(Radio25441.this.progressUpdater, 1000L);
                        }
                    }
                }

            }
        };
    }

    /**
     * Request code 50 is the one requestWriteSettings uses for the system write-settings screen.
     * When the user comes back with the permission granted and a request pending, the storage
     * permission step follows; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.permissionRequestCode != -1 && this.permissionItemId != -1) {
                    this.setSoundAfterPermission(this.permissionRequestCode, this.permissionItemId);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id. Clicks on other ids do nothing.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int viewId = v.getId();
            if(viewId == R.id.play) {
                if(this.audioService != null) {
                    // Play always hands this playlist to the service, replacing whatever it held.
                    // It then starts playback at the current index, or at 0 when there is no
                    // playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev137436.app217465.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    playIntent.putExtra("com.mivorio.dev137436.app217465.extra.PLAYER_TYPE", 3);
                    this.startService(playIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(viewId == R.id.pause) {
                if(this.audioService != null) {
                    // Pause and stop go to whatever the service is playing, without checking which
                    // playlist that is.
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
                }
            } else if(viewId == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                }
            } else if(viewId == R.id.prev) {
                // Previous and next are sent to the service only while it plays this playlist.
                // Otherwise only the local index moves and the rows are redrawn so the highlighted
                // track follows. With no playlist a toast explains why nothing happened.
                if(this.isPlaybackActive()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.next) {
                if(this.isPlaybackActive()) {
                    this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.indicator_shuffle) {
                // SEQUENTIAL switches to SHUFFLE and any other mode switches to SEQUENTIAL. The
                // message argument makes setShuffleMode show a toast.
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or a null
                // mode counts as OFF, so the first press turns on ONE_TRACK.
                Playlist.RepeatMode repeat = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeat) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * onCreateContextMenu stores the list index as the item id and the action as the group id. An
     * index of -1 goes straight to super. Groups 5 and 7 to 10, and any unknown group, are also
     * left to super, and the result reports whether the menu item was consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();
        if(index != -1) {
            switch(item.getGroupId()) {
                case 1:
                    // The sound groups need two permissions in turn: the write-settings permission
                    // first, then external storage inside setSoundAfterPermission. Without the
                    // first, the request is parked in the pending fields and the settings screen
                    // is offered.
                    if(this.ringtoneEnabled) {
                        if(this.canWriteSettings()) {
                            this.setSoundAfterPermission(1, index);
                        } else {
                            this.requestWriteSettings(1, index);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationEnabled) {
                        if(this.canWriteSettings()) {
                            this.setSoundAfterPermission(2, index);
                        } else {
                            this.requestWriteSettings(2, index);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmEnabled) {
                        if(this.canWriteSettings()) {
                            this.setSoundAfterPermission(3, index);
                        } else {
                            this.requestWriteSettings(3, index);
                        }
                    }
                    break;
                case 4:
                    if(this.shareEnabled) {
                        Intent shareIntent = null;
                        if(this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(index);
                            if(selectedItem != null) {
                                String shareText = this.describeItem(selectedItem);
                                // An item that yields no text falls back to a sentence built from
                                // the theme color name.
                                if(shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, ThemeColors.getColorName(this, this.defaultColor));
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // The share chooser opens only when an item was found; each failure case
                        // has already shown a toast.
                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                default:
                    handled = super.onContextItemSelected(item);
                    break;
                case 6:
                    if(this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(index);
                        if(selectedItem != null) {
                            selectedItem.type.isLive();
                            // The item must be stored before showDialog(3), because
                            // onPrepareDialog reads it to choose and start the metadata lookup.
                            this.pendingTrackItem = selectedItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if(this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(index);
                        // Downloads are offered only for downloadable items that are not live
                        // streams. Group 11 asks for playback after the download (third argument
                        // true, and AUTOPLAY true in the fallback intent); group 12 does not.
                        if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                            if(this.cacheService != null) {
                                this.cacheService.startDownload(selectedItem.url, false, true);
                            } else {
                                // Without a connected cache service the same request goes as an
                                // intent, with the URL in the FROM_URI extra.
                                Intent downloadIntent = new Intent("com.mivorio.dev137436.app217465.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", selectedItem.url);
                                downloadIntent.putExtra("com.mivorio.dev137436.app217465.extra.AUTOPLAY", true);
                                this.startService(downloadIntent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if(this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(index);
                        if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                            if(this.cacheService != null) {
                                this.cacheService.startDownload(selectedItem.url, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev137436.app217465.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", selectedItem.url);
                                downloadIntent.putExtra("com.mivorio.dev137436.app217465.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if(this.playlist != null && this.cacheService != null) {
                        AudioItem selectedItem = this.playlist.getItem(index);
                        if(selectedItem != null) {
                            // Cancelling needs the connected cache service; there is no intent
                            // fallback for it.
                            this.cacheService.cancelDownload(selectedItem.url);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the chosen row.
                    this.playTrack(index);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrack(index);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause (16) and stop (17) apply only when the service plays this playlist and
                    // the index is valid. The index itself is not sent, so the action hits
                    // whatever track the service is on.
                    if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isValidIndex(index)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isValidIndex(index)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean wasReset = false;
                        // Reset (18): if the service plays this list, its position is reset and
                        // the cache progress for the row's URL is set to 0. Otherwise only the
                        // cache progress is reset, and only when the cache service is connected.
                        // Rows are redrawn only when something was reset.
                        if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isValidIndex(index)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetPosition();
                            if(this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUrl(index), 0);
                            }

                            wasReset = true;
                        } else if(this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUrl(index), 0);
                            wasReset = true;
                        }

                        if(wasReset) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if(this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(index);
                        if(selectedItem != null) {
                            if(this.cacheService != null) {
                                // Delete (19) goes to the connected cache service or, failing
                                // that, as a DELETE intent with the URL.
                                this.cacheService.deleteFile(selectedItem.url);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev137436.app217465.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", selectedItem.url);
                                this.startService(deleteIntent);
                            }
                        }
                    }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Controls are wired after super.onCreate, which must already have put the layout in place
        // for the findViewById calls to work.
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Radio25441_activity_title);
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With an inflated id of -1, the inflated root keeps the id from the radio_controls
            // layout instead of taking the stub's id.
            stub.setInflatedId(-1);
            View stubView = stub.inflate();
            if(stubView == null) {
                // If inflation produced no view, the stub is set to GONE (8).
                stub.setVisibility(8);
            }
        }

        // Each button is looked up only if it is not already cached and gets a listener only if
        // found, so a layout without one of them still works.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size,
        // which spares a full layout pass on updates.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The default color is resolved only once per instance.
        if(this.defaultColor == -1) {
            this.defaultColor = ThemeColors.getDefaultColor(this);
        }

        boolean restored;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // restored is true when a lookup was in flight or the info dialog was open, which
            // later decides the playlist load age.
            restored = this.pendingTrackItem != null ? true : this.showingTrackInfo;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restores the last title text.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // The spinner, refresh-entry and expandable flags come back from the Bundle, so a
            // rotation during a refresh keeps the same menu and spinner state.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restored = false;
        }

        // Auto-play is always off at creation.
        this.autoPlayFirst = false;
        // If the manager is not already loading, an expandable list is requested from it. On a
        // fresh start it passes a maximum age of 86400000 ms, which is 24 hours. When an info
        // dialog state was restored it passes 0 instead. A non-expandable list is built here from
        // four parallel resource arrays under a fixed id.
        if(!Radio25441_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio25441_track_types, R.array.Radio25441_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(!this.showingTrackInfo && !restored ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio25441/radio_playlist_217465_137436_25441";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Radio25441_track_files, R.array.Radio25441_track_titles, R.array.Radio25441_track_descriptions, R.array.Radio25441_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.className = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                // Creates or updates the adapter now that the list exists.
                this.refreshList();
            }
        } else {
            // While the manager is still loading, no second request is sent. On a fresh creation
            // the expandable and refresh flags are recomputed; after recreation they came from the
            // Bundle. The spinner resumes only if an expansion is running.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio25441_track_types, R.array.Radio25441_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Radio25441_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume
        // on this screen.
        this.setVolumeControlStream(3);
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, contentAdLayout);
        WindowManager w = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = w.getDefaultDisplay();
        if(display != null) {
            // getDefaultDisplay can return null, so the rotation stays -1 in that case.
            this.lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take its colors from the toolbar theme until a swatch
        // arrives.
        this.applyToolbarColor(-1);
    }

    /**
     * Managed dialogs are created once per id and reused by later showDialog calls, while
     * onPrepareDialog runs on every show. Content is therefore filled in onPrepareDialog, not
     * here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        switch(id) {
            case 2:
                // The inflated info view is kept so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                return builder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both dismissal paths clear showingTrackInfo so the dialog is not
                        // reopened after recreation.
                        Radio25441.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio25441.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog b = new ProgressDialog(this);
                progressDialog = b;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the lookup and forgets the item.
                        // removeDialog makes the next showDialog(3) build a fresh dialog; it runs
                        // only when a task was still running.
                        if(Radio25441.this.trackInfoTask != null) {
                            Radio25441.this.trackInfoTask.cancel(true);
                            Radio25441.this.trackInfoTask = null;
                            Radio25441.this.pendingTrackItem = null;
                            Radio25441.this.removeDialog(3);
                        }

                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share entry stays only when shareAvailable is true; otherwise it is removed.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(this.shareAvailable) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry stays only when the playlist can be refreshed. A spinner that was
        // requested before the menu existed starts now.
        if(this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any running lookup is cancelled so its callback does not reach a destroyed activity.
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            // Share text comes from the service when it has a current track. It uses the
            // now-playing text, unless that text is empty or equals no_track, followed by the URL
            // for remote items. For example, now-playing text "Song" and a remote URL u give
            // listening_to("Song") + " " + u. Without a service track, describeItem of the local
            // current item is used. Empty text falls back to the theme color name.
            case R.id.share: {
                String shareText = "";
                if(this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String trackName = this.audioService.getNowPlayingText();
                    if(trackName != null && trackName.length() > 0 && !trackName.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, trackName);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.url;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeItem(this.playlist.getCurrentItem());
                }

                if(shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, ThemeColors.getColorName(this, this.defaultColor));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can scroll back to
                // it when the expanded list arrives.
                this.saveListIndex();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // The menu shuffle and repeat choices pass a null message, so no toast is shown.
                // The shuffle entries return false, so super also sees them.
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // super is consulted only for items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position, playback state and current index whenever the activity leaves
        // the foreground.
        this.saveListIndex();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2, each field has a heading, a divider line and a text view. All three are
        // shown (VISIBLE, 0) when the value is non-empty and hidden (GONE, 8) otherwise, so empty
        // fields leave no blank rows. Nothing is filled when showingTrackInfo is false or the view
        // is missing.
        if(id == 2) {
            if(!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }

            TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleView != null) {
                // A missing or empty title shows the track_has_no_title text, so the title row is
                // never hidden.
                if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    titleView.setText(this.trackInfoTitle);
                } else {
                    titleView.setText(this.getString(R.string.track_has_no_title));
                }
            }

            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if(heading != null) {
                    heading.setVisibility(0);
                }

                if(line != null) {
                    line.setVisibility(0);
                }

                if(text != null) {
                    text.setText(this.trackInfoArtist);
                    text.setVisibility(0);
                }
            } else {
                if(heading != null) {
                    heading.setVisibility(8);
                }

                if(line != null) {
                    line.setVisibility(8);
                }

                if(text != null) {
                    text.setVisibility(8);
                }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if(albumHeading != null) {
                    albumHeading.setVisibility(0);
                }

                if(albumLine != null) {
                    albumLine.setVisibility(0);
                }

                if(albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(0);
                }
            } else {
                if(albumHeading != null) {
                    albumHeading.setVisibility(8);
                }

                if(albumLine != null) {
                    albumLine.setVisibility(8);
                }

                if(albumText != null) {
                    albumText.setVisibility(8);
                }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if(yearHeading != null) {
                    yearHeading.setVisibility(0);
                }

                if(yearLine != null) {
                    yearLine.setVisibility(0);
                }

                if(yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(0);
                }
            } else {
                if(yearHeading != null) {
                    yearHeading.setVisibility(8);
                }

                if(yearLine != null) {
                    yearLine.setVisibility(8);
                }

                if(yearText != null) {
                    yearText.setVisibility(8);
                }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if(shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(0);
                }

                if(shoutcastLine != null) {
                    shoutcastLine.setVisibility(0);
                }

                if(shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(0);
                }
            } else {
                if(shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(8);
                }

                if(shoutcastLine != null) {
                    shoutcastLine.setVisibility(8);
                }

                if(shoutcastText != null) {
                    shoutcastText.setVisibility(8);
                }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView desc = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if(descriptionHeading != null) {
                    descriptionHeading.setVisibility(0);
                }

                if(descriptionLine != null) {
                    descriptionLine.setVisibility(0);
                }

                if(desc != null) {
                    desc.setText(this.trackInfoDescription);
                    desc.setVisibility(0);
                    // The scroll view is looked up only when there is a description, so the saved
                    // offset is reapplied only in that case.
                    final ScrollView scroll = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if(scroll != null) {
                        // Restore the saved scroll position once the view is laid out
                        scroll.post(new Runnable() {
                            @Override
                            public final void run() {
                                scroll.scrollTo(0, Radio25441.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if(descriptionHeading != null) {
                    descriptionHeading.setVisibility(8);
                }

                if(descriptionLine != null) {
                    descriptionLine.setVisibility(8);
                }

                if(desc != null) {
                    desc.setVisibility(8);
                }
            }
        } else if(id == 3) {
            final AudioItem item = this.pendingTrackItem;
            if(item != null) {
                // Live streams get their info from MetadataTask; other items get file tags through
                // a metadata task. A live URL equal to lastBadHtml skips the network request and
                // shows only the playlist fields.
                if(item.type.isLive()) {
                    if(this.differsFromLastBad(item.url)) {
                        this.pendingTrackItem = item;
                        MetadataTask.TrackCallback loadListener = new Radio25441LoadListener(this, item);
                        MetadataTask loader = new MetadataTask(loadListener);
                        this.trackInfoTask = loader;
                        loader.execute(new String[]{item.url});
                    } else {
                        this.showTrackInfo(item, StreamStats.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    TrackInfoCallback trackInfoCallback = new Radio25441TrackInfoCallback(this, item);
                    // Asset items are opened from the APK's assets. The path is folder + "/" + url
                    // when the playlist has a non-empty folder, so folder "radio" and url "a.mp3"
                    // give "radio/a.mp3"; otherwise the url alone is used.
                    if(item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoCallback);
                        this.trackInfoTask = assetTask;

                        try {
                            String fileName = item.url;
                            String dir = this.playlist != null ? this.playlist.folder : null;
                            String path = dir != null && !"".equals(dir)?dir + "/" + fileName:fileName;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if(this.handler != null) {
                                Runnable showBasicInfo = new Radio25441ShowDefaultTrackInfo(this, item);
                                this.handler.post(showBasicInfo);
                            }
                        }
                    } else {
                        // Other non-live items have their tags read from the URL.
                        UrlMetadataTask task = new UrlMetadataTask(trackInfoCallback);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else if(this.handler != null) {
                // No pending item means the progress dialog was restored without a request behind
                // it. The dialog is removed and an error toast is shown.
                Runnable showError = new Radio25441TrackInfoError(this);
                this.handler.post(showError);
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the context menu group passed to requestPermissions. It maps to
        // sound types as in setSoundAfterPermission: 1 to 1, 2 to 2, 3 to 4. A grant result of 0
        // is PERMISSION_GRANTED.
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setSound(this.permissionItemId, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setSound(this.permissionItemId, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setSound(this.permissionItemId, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared for every code, including those passed to super and those
        // denied.
        this.permissionRequestCode = -1;
        this.permissionItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react. EXPANDED re-runs the expansion, and SAVED loads the saved
        // file with a 24-hour maximum age.
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio25441_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with a retained instance; onPause resets the
        // flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys must match those read in onCreate exactly, including "LastBad7Html".
        if(this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing. Otherwise the key is
        // left out and onCreate falls back to 0.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Play mode is reloaded from preferences on every start.
        this.playMode = PodcastPreferences.getPlayMode(this);
        // Both flags are checked so that a bind already in flight is not started twice. onStop
        // resets them.
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // Flag 1 is Context.BIND_AUTO_CREATE, so binding creates the service if it is not
            // running. The START action and player type extra travel with the bind intent.
            Intent bindIntent = new Intent("com.mivorio.dev137436.app217465.audio.action.START", (Uri)null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev137436.app217465.extra.PLAYER_TYPE", 3);
            this.bindService(bindIntent, this.audioConnection, 1);
        }

        // AudioServiceReceiver listens for state, now-playing text, position, track change and
        // error broadcasts from the audio service.
        if(this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app217465.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app217465.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app217465.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app217465.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app217465.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new Radio25441.AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, filter);
            }
        }

        // Results from the ringtone service.
        if(this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev137436.app217465.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev137436.app217465.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Radio25441.SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        // Load, not-loaded, saved, expanded and error results from the playlist manager for this
        // screen.
        if(this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev137436.app217465.Radio25441.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev137436.app217465.Radio25441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev137436.app217465.Radio25441.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev137436.app217465.Radio25441.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev137436.app217465.Radio25441.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Radio25441.PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        // Refreshes the controls at once if the service is already connected; otherwise
        // onServiceConnected does it.
        this.updateUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is written to its file when the screen is hidden, unless the manager is already
        // saving.
        if(this.playlistExpandable && !Radio25441_PlaylistManager.isSaving(this)) {
            this.savePlaylistFile();
        }

        // A running cache check is cancelled; its loop checks isCancelled between items.
        if(this.cacheCheckTask != null) {
            this.cacheCheckTask.cancel(true);
            this.cacheCheckTask = null;
        }

        // A bind still in flight is unbound too, and both flags are reset so the next onStart
        // binds again.
        if(this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if(this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Nulling trackTitle makes the next updateUi rewrite the title from the service, and
        // nulling seekBar makes the Stopped handler look it up again.
        this.trackTitle = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
        // Blinking restarts in onServiceConnected after the next bind if playback is still paused.
        if(this.blinkTask != null) {
            this.blinkTask.stop();
        }

        // The time text is left visible even if blinking had hidden it.
        if(this.timeCurrent != null) {
            this.timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int contentRgb) {
        // A swatch of -1 leaves the controls background unchanged; the content color is applied
        // either way.
        if(swatchRgb != -1) {
            this.toolbarColor = swatchRgb;
            LinearLayout controlsView = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controlsView != null) {
                controlsView.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColor(contentRgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds a one-line description. Title "Song" with artist "A" and year "1999" but no album
     * gives "Song (A, 1999)". A remote item adds " " and its URL. Without a title, the URL alone
     * is used, and a null item gives empty text. The result is always wrapped in the listening_to
     * string.
     */
    private String describeItem(AudioItem item) {
        String itemText = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if(hasArtist) {
                        title = title + artist;
                        if(hasAlbum) {
                            title = title + ", " + album;
                        }

                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasAlbum) {
                        title = title + album;
                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                if(item.isRemote()) {
                    if(title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.url;
                }

                itemText = title;
            } else {
                String url = item.url;
                if(url != null && url.length() > 0) {
                    itemText = item.url;
                }
            }
        }

        return this.getString(R.string.listening_to, itemText);
    }

    /**
     * A null URL counts as not differing, so no lookup is started for it.
     */
    private boolean differsFromLastBad(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * True only when the cache service is connected, the URL is non-empty and the file at the
     * service's path for that URL exists. The activity is passed in because the method is static
     * and is called from CacheCheckTask.
     */
    private static boolean isCachedFile(Radio25441 radio, String url) {
        return radio.cacheService != null && url != null && url.length() > 0 && new File(radio.cacheService.getFilePath(url)).exists();
    }

    /**
     * Records the request, then checks the storage permission (0 is PERMISSION_GRANTED). If it is
     * missing, the rationale dialog or a direct request follows, and the answer arrives in
     * onRequestPermissionsResult with the same code. If it is granted, the sound is set now: group
     * 1 becomes type 1, 2 becomes 2, 3 becomes 4. The pending fields are then cleared.
     */
    private void setSoundAfterPermission(int permissionRequestCode, int itemId) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionItemId = itemId;
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The rationale dialog uses one listener for both buttons: -1 (positive)
                        // requests the permission with the saved code, and -2 (negative) or any
                        // other button drops the request.
                        switch(which) {
                            case -2:
                                Radio25441.this.permissionRequestCode = -1;
                                Radio25441.this.permissionItemId = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Radio25441.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio25441.this.permissionRequestCode);
                                break;
                            default:
                                Radio25441.this.permissionRequestCode = -1;
                                Radio25441.this.permissionItemId = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio25441.this.permissionRequestCode = -1;
                        Radio25441.this.permissionItemId = -1;
                    }
                };
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), okListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
            }
        } else {
            switch(permissionRequestCode) {
                case 1:
                    this.setSound(itemId, 1);
                    break;
                case 2:
                    this.setSound(itemId, 2);
                    break;
                case 3:
                    this.setSound(itemId, 4);
            }

            this.permissionRequestCode = -1;
            this.permissionItemId = -1;
        }

    }

    /**
     * Takes a stream lookup result. The task and pending item are cleared at once, and the dialog
     * swap is posted to the handler so it runs on the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamStats result) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if(this.handler != null) {
            Runnable displayInfo = new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next lookup
                    // creates a fresh one.
                    Radio25441.this.removeDialog(3);
                    // For a real result, the title gets the song title after a blank line: item
                    // title "Station" and song "Track" give "Station", two line separators,
                    // "Track". The shoutcast field lists online status, current and unique
                    // listeners, peak, maximum and bitrate on separate lines. The shared empty
                    // result shows only the item title.
                    if(result != null && result != StreamStats.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if(result.getSongTitle().length() > 0) {
                            Radio25441.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            Radio25441.this.trackInfoTitle = item.title;
                        }
                        Radio25441.this.trackInfoShoutcast = "" + (result.online != 0?Radio25441.this.getString(R.string.metadata_status_online):Radio25441.this.getString(R.string.metadata_status_offline)) + lineSeparator + Radio25441.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)}) + lineSeparator + Radio25441.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)}) + lineSeparator + Radio25441.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)}) + lineSeparator + Radio25441.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)});
                    } else {
                        Radio25441.this.trackInfoTitle = item.title;
                        Radio25441.this.trackInfoShoutcast = "";
                    }

                    // Stream details have no artist, album or year, so those rows are hidden. The
                    // scroll position is reset so the new details start at the top.
                    Radio25441.this.trackInfoArtist = "";
                    Radio25441.this.trackInfoAlbum = "";
                    Radio25441.this.trackInfoYear = "";
                    Radio25441.this.trackInfoDescription = item.description;
                    Radio25441.this.trackInfoScrollY = 0;
                    Radio25441.this.showingTrackInfo = true;
                    Radio25441.this.showDialog(2);
                    Radio25441.this.differsFromLastBad(item.url);
                }
            };
            this.handler.post(displayInfo);
        }

    }

    /**
     * The lookup has delivered, so the task is no longer running.
     */
    void stopRefreshSpinner() {
        this.trackInfoTask = null;
    }

    /**
     * New track details start the dialog at its top.
     */
    void prepareTrackInfo() {
        this.trackInfoScrollY = 0;
    }

    /**
     * The pending item has been answered.
     */
    void refreshTrackInfoDisplay() {
        this.pendingTrackItem = null;
    }

    /**
     * The mode is applied to both the local list and the service's list, then persisted under
     * PLAYLIST_MODE, where getShuffleMode reads it back. A toast appears only for a non-empty
     * message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev137436.app217465.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a following getShuffleMode already sees the new
                // value.
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter and the local list directly; the mode is then
     * persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev137436.app217465.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    // Hands the freshly loaded playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The receivers replace this.playlist with the new list before calling this method. If the
        // service holds a list that matches neither this.playlist nor, by isSameAs, the new list,
        // nothing changes and the service keeps its list.
        if(this.audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = this.audioService.getPlaylist();
            if(audioServicePlaylist != null) {
                Playlist.prepare();
                if(!audioServicePlaylist.matches((Object)this.playlist)) {
                    if(!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Keeps the service's track selected. The service list's index is used if its
                    // item equals the service's current item. Otherwise the new list is searched
                    // for the current item, then for its URL. If none is found, or there is no
                    // current item, the index is -1 and the new list's index is left alone.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied into the new list, then the new list is
                // handed to the service.
                newPlaylist.state = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Asks the manager to load the playlist file, accepting it only if it is not older than
     * maxAgeMillis. The reply comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
     * an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev137436.app217465.Radio25441.PlaylistManager.action.LOAD", (Uri)null, this, Radio25441_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", "Radio25441_playlist.json");
        loadIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadIntent);
    }

    private void updatePlayButtons(boolean isPlaying) {
        // The pause button replaces the play button only when the service is playing this
        // activity's playlist, so exactly one of the two is visible.
        boolean localPlaying = isPlaying && this.isPlaybackActive();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(localPlaying) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(localPlaying) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }

    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A missing TelephonyManager counts as a phone. Phone type 0 is PHONE_TYPE_NONE, a device with
     * no phone radio, which cannot have the ringtone set.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * Parks the request and offers the system write-settings screen for this package. Request code
     * 50 brings the answer back to onActivityResult.
     */
    private void requestWriteSettings(int permissionRequestCode, int itemId) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionItemId = itemId;
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Radio25441.this.permissionRequestCode = -1;
                        Radio25441.this.permissionItemId = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app217465"));
                        Radio25441.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio25441.this.permissionRequestCode = -1;
                        Radio25441.this.permissionItemId = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio25441.this.permissionRequestCode = -1;
                Radio25441.this.permissionItemId = -1;
            }
        };
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; older releases grant the permission at
        // install, so true is returned.
        return Build.VERSION.SDK_INT >= 23?Settings.System.canWrite(this):true;
    }

    /**
     * Empty text is ignored. The Toast is created once and only its text changes.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }

    }

    /**
     * -1 takes the icon color from the text color of the toolbar theme. Any other value is used as
     * is. The tint color is then the theme's accent color for that icon color, or the icon color
     * when no theme attribute resolves.
     */
    private void applyToolbarColor(int rgb) {
        if(rgb == -1) {
            int resolved = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(resolved != 0) {
                this.iconColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, resolved));
            }
        } else {
            this.iconColor = rgb;
        }

        this.tintColor = this.iconColor;
        int tintTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(tintTheme != 0) {
            this.tintColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, tintTheme), this.iconColor);
        }

        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(this.iconColor);
        }

        TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if(timeView != null) {
            timeView.setTextColor(this.iconColor);
        }

        ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if(stopView != null) {
            stopView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

    }

    private void setSound(int itemId, int type) {
        // Sound files need external storage in the "mounted" state; otherwise a toast names the
        // sound type and nothing else happens.
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem item;
                if(this.playlist.isValidIndex(itemId)) {
                    item = this.playlist.getItem(itemId);
                } else {
                    item = null;
                }

                if(item != null) {
                    // Live streams cannot become sounds. The ringtone (type 1) is allowed only on
                    // devices with a phone radio. The service gets the item, the playlist folder
                    // and the type, and reports back through the RINGTONE_SET or ERROR broadcast.
                    if(item.type.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if(this.isPhoneDevice() || type != 1) {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev137436.app217465.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev137436.app217465.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev137436.app217465.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(ringtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    private void setTimeText(String text) {
        if(this.timeCurrent == null) {
            this.timeCurrent = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.timeCurrent != null) {
            this.timeCurrent.setText(text);
        }

    }

    /**
     * The local index moves even when nothing can play. Playback starts only when the adapter
     * returns an item for the index and the service is connected.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = adapter != null?(AudioItem)adapter.getItem(index):null;
        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev137436.app217465.extra.TRACK_INDEX", index);
            this.startService(playIntent);
            // Nulling trackTitle lets updateUi replace the title with the new track. If the
            // service is not bound yet, the same play intent is used to bind, and the connection
            // callback then refreshes the controls.
            this.trackTitle = null;
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(playIntent, this.audioConnection, 1);
            } else {
                this.updateUi();
            }
        }

    }

    private void setTrackTitle(String text) {
        // The text is stored before the view lookup, so it is saved even when the view is missing.
        this.statusText = text;
        if(this.trackTitle == null) {
            this.trackTitle = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitle != null) {
            this.trackTitle.setText(text);
        }

    }

    /**
     * Maps sound types to display names: 1 ringtone, 2 notification, 4 alarm. Any other value,
     * including 3, throws IllegalArgumentException; callers in this class pass only 1, 2 or 4.
     */
    private String getSoundTypeName(int type) {
        String result;
        switch(type) {
            case 1:
                result = this.getString(R.string.ringtone);
                break;
            case 2:
                result = this.getString(R.string.notification_sound);
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 4:
                result = this.getString(R.string.alarm_sound);
        }

        return result;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio25441_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Builds "radio_event" from the activity type "Radio".
     */
    private static String getEventName() {
        String activityType = "Radio";
        String eventName = activityType.toLowerCase() + "_event";
        return eventName;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared navigator whether the parent screen is reachable under the "material"
        // key.
        return navigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Seeds the manager with a playlist that has the same id, modes and class name as the
     * resource-built one but no tracks from the arrays. It passes the four resource array ids and
     * the file name, and asks for a save after expanding. The spinner runs until
     * PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app217465.Radio25441.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Radio25441_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio25441/radio_playlist_217465_137436_25441";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = this.getClass().getName();
        Radio25441_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILES_RES_ID", R.array.Radio25441_track_files);
        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio25441_track_titles);
        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio25441_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio25441_track_types);
        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", "Radio25441_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    private void refreshList() {
        if(this.recyclerView != null) {
            // The adapter is created once, with the activity as context, row-tap listener and
            // context menu listener. Later calls only swap its playlist.
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio25441));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // Scrolls back to the position that saveListIndex stored, or to 0 if none was stored.
            SharedPreferences prefs = this.getPreferences(0);
            if(prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            // Auto-play of track 0 happens when the service is stopped, or paused on a different
            // list; either way the flag is then cleared.
            if(this.autoPlayFirst && this.playlist != null && this.audioService != null) {
                boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                    this.playTrack(0);
                }

                this.autoPlayFirst = false;
            }
        }

    }

    /**
     * A saved mode name wins; Enum.valueOf throws IllegalArgumentException if the stored name
     * matches no constant. Without a saved name the local list's mode is used, then the service's
     * mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev137436.app217465.AudioActivity", MODE_PRIVATE);
        String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void saveListIndex() {
        if(this.layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(this.playlist != null) {
                        // The playlist's state name and current index are stored alongside the
                        // scroll position.
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.mivorio.dev137436.app217465.Radio25441.PlaylistManager.action.SAVE", (Uri)null, this, Radio25441_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", "Radio25441_playlist.json");
        // The manager reads the list from its static slot, so it must be set before the save
        // service starts.
        Radio25441_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * True only when the service is connected and holds a playlist that isSameAs this one. Most
     * player controls and all audio broadcasts depend on it.
     */
    private boolean isPlaybackActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private void startRefreshAnimation() {
        // Without a menu item, the spinner request is deferred through startProgressWhenReady
        // until onCreateOptionsMenu runs.
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Also clears any deferred request, so a menu built later does not start the spinner.
     */
    private void stopRefreshAnimation() {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service plays this playlist. The title is written only while
     * trackTitle is null. A position of -1 shows "0:00". The one-second updater is posted only
     * while the service is playing.
     */
    private void updateUi() {
        if(this.audioService != null && this.isPlaybackActive()) {
            if(this.audioService.hasCurrentTrack()) {
                if(this.trackTitle == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                if(position != -1) {
                    this.setTimeText(TimeFormatter.format(position));
                } else {
                    this.setTimeText("0:00");
                }

                if(this.audioService.isPlaying() && this.timeCurrent != null) {
                    this.timeCurrent.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayButtons(this.audioService.isPlaying());
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, which the adapter can report for rows without a position, are ignored.
        if(index >= 0) {
            this.playTrack(index);
            getEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // Entries are added only for a valid index. The index becomes the item id and the group
        // selects the action in onContextItemSelected. The track info entry (group 6) appears only
        // when the row has an item. The ringtone entry also requires a phone device.
        if(this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneEnabled && this.isPhoneDevice()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Compares cache entries with the playlist off the UI thread. The radio field must be set
     * before execute. doInBackground returns whether any entry changed, and onPostExecute then
     * redraws the rows.
     */
    final class CacheCheckTask extends AsyncTask {
        Radio25441 radio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean itemChanged = false;
            if(this.radio.playlist != null && this.radio.cacheService != null) {
                boolean isAutoCacheEnabled = CacheSettings.isCacheEnabled();
                boolean keepQueuedTracksEnabled = CacheSettings.isDownloadEnabled();
                if(this.radio.audioService != null) {
                    boolean matchesCurrentList = this.radio.playlist.isSameAs(this.radio.audioService.getPlaylist());
                    // When the service plays another list, the comparison uses AudioItem.empty(),
                    // so no row counts as now playing.
                    AudioItem currentItem = matchesCurrentList?this.radio.audioService.getCurrentItem():AudioItem.empty();
                    int i = 0;

                    for(int listSize = this.radio.playlist.size(); i < listSize && !this.isCancelled(); ++i) {
                        AudioItem item = this.radio.playlist.getItem(i);
                        if(item != null) {
                            String url = item.url;
                            boolean matchesNowPlaying = item.isSameAs(currentItem);
                            // Only items the cache service already knows are checked.
                            if(this.radio.cacheService.hasItem(url)) {
                                CacheItem cacheItem = this.radio.cacheService.getCacheItem(url);
                                if(cacheItem.downloaded) {
                                    boolean keepDownloaded = false;
                                    // A downloaded flag is kept only when auto-caching is enabled
                                    // and the file still exists. With auto-caching off, the flag
                                    // is cleared even if the file is present.
                                    if(isAutoCacheEnabled && Radio25441.isCachedFile(this.radio, url)) {
                                        keepDownloaded = true;
                                    }

                                    if(!keepDownloaded) {
                                        this.radio.cacheService.setDownloaded(url, false);
                                        itemChanged = true;
                                    }
                                }

                                CacheItem.CacheState downloadState = cacheItem.state;
                                // With queued-track downloads enabled, a QUEUED entry is restarted
                                // if the item is downloadable and not live. A PLAYING or STREAMING
                                // entry that is not the service's current track is set to STOPPED.
                                if(keepQueuedTracksEnabled && downloadState == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLive()) {
                                        this.radio.cacheService.startDownload(item.url, false, false);
                                    }
                                } else if(downloadState == CacheItem.CacheState.PLAYING || downloadState == CacheItem.CacheState.STREAMING) {
                                    if(!matchesCurrentList || !matchesNowPlaying) {
                                        this.radio.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        itemChanged = true;
                                    }
                                }
                            }

                            // The now-playing row gets STREAMING or PLAYING while the service
                            // plays, depending on isStreaming, or PAUSED while it is paused.
                            if(matchesCurrentList && matchesNowPlaying) {
                                if(this.radio.audioService.isPlaying()) {
                                    if(this.radio.audioService.isStreaming()) {
                                        this.radio.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        itemChanged = true;
                                    } else {
                                        this.radio.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        itemChanged = true;
                                    }
                                } else if(this.radio.audioService.isPaused()) {
                                    this.radio.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded flags are checked.
                    int counter = 0;

                    for(int listSize = this.radio.playlist.size(); counter < listSize && !this.isCancelled(); ++counter) {
                        AudioItem item = this.radio.playlist.getItem(counter);
                        if(item != null) {
                            String url = item.url;
                            if(this.radio.cacheService.hasItem(url) && this.radio.cacheService.getCacheItem(url).downloaded) {
                                boolean keepDownloaded = false;
                                if(isAutoCacheEnabled && Radio25441.isCachedFile(this.radio, url)) {
                                    keepDownloaded = true;
                                }

                                if(!keepDownloaded) {
                                    this.radio.cacheService.setDownloaded(url, false);
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(itemChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemChanged = (Boolean)result;
            // A cancelled task does not redraw the rows.
            if(!this.isCancelled() && itemChanged.booleanValue() && this.radio.recyclerView != null) {
                RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's replies; PLAYLIST_SAVED needs no action.
            String action = intent.getAction();
            boolean updateService;
            Playlist loaded;
            Playlist.ShuffleMode shuffleMode;
            Playlist audioServicePlaylist;
            if("com.mivorio.dev137436.app217465.Radio25441.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Here the updateService flag means the service has no list or one matching the old
                // list. Only then is the new list handed to it below.
                updateService = false;
                if(Radio25441.this.audioService != null) {
                    audioServicePlaylist = Radio25441.this.audioService.getPlaylist();
                    if(audioServicePlaylist == null || audioServicePlaylist.isSameAs(Radio25441.this.playlist)) {
                        updateService = true;
                    }
                }

                // The repeat mode is read before this.playlist is replaced, so the user's choice
                // carries over to the loaded list; shuffle comes from preferences.
                Playlist.RepeatMode repeat = Radio25441.this.playlist != null && Radio25441.this.playlist.repeatMode != null ? Radio25441.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                shuffleMode = Radio25441.this.getShuffleMode();
                loaded = Radio25441_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    Radio25441.this.playlist = loaded;
                    Radio25441.this.playlist.repeatMode = repeat;
                    Radio25441.this.playlist.shuffleMode = shuffleMode;
                    // The order matters: the service is synced, then the adapter is refreshed,
                    // then the list is written back to its file. The service gets the list again
                    // only if it had none or the old one.
                    Radio25441.this.syncServicePlaylist(Radio25441.this.playlist);
                    Radio25441.this.refreshList();
                    Radio25441.this.savePlaylistFile();
                    if(updateService) {
                        Radio25441.this.audioService.setPlaylist(Radio25441.this.playlist);
                        Radio25441.this.audioService.playerType = 3;
                    }

                    // After a load the controls are refreshed and blinking resumes if the service
                    // is paused on this list.
                    Radio25441.this.updateUi();
                    if(Radio25441.this.audioService != null && Radio25441.this.isPlaybackActive() && Radio25441.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio25441.this.blinkTask != null) {
                        Radio25441.this.blinkTask.start();
                    }
                }
            } else if("com.mivorio.dev137436.app217465.Radio25441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so one is built by expansion.
                Radio25441.this.expandPlaylist();
            } else if("com.mivorio.dev137436.app217465.Radio25441.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // An expansion result is handled like a load, without the file save or control
                // refresh, and the spinner stops even when no list was returned.
                updateService = false;
                if(Radio25441.this.audioService != null) {
                    audioServicePlaylist = Radio25441.this.audioService.getPlaylist();
                    if(audioServicePlaylist == null || audioServicePlaylist.isSameAs(Radio25441.this.playlist)) {
                        updateService = true;
                    }
                }

                Playlist.RepeatMode repeat = Radio25441.this.playlist != null && Radio25441.this.playlist.repeatMode != null ? Radio25441.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                shuffleMode = Radio25441.this.getShuffleMode();
                loaded = Radio25441_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    Radio25441.this.playlist = loaded;
                    Radio25441.this.playlist.repeatMode = repeat;
                    Radio25441.this.playlist.shuffleMode = shuffleMode;
                    Radio25441.this.syncServicePlaylist(Radio25441.this.playlist);
                    Radio25441.this.refreshList();
                    if(updateService) {
                        Radio25441.this.audioService.setPlaylist(Radio25441.this.playlist);
                        Radio25441.this.audioService.playerType = 3;
                    }
                }

                Radio25441.this.stopRefreshAnimation();
            } else if(!"com.mivorio.dev137436.app217465.Radio25441.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev137436.app217465.Radio25441.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                // affects the screen, by stopping the spinner.
                String statusName = intent.getStringExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_EXPANDING:
                            Radio25441.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev137436.app217465.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app217465.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this activity's playlist.
            if(Radio25441.this.isPlaybackActive()) {
                if("com.mivorio.dev137436.app217465.broadcast.STATE_CHANGED".equals(action)) {
                    // The state extra must name a PlaybackState constant.
                    String stateName = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app217465.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch(state) {
                        // Stopped resets the seek bar, which is looked up here if needed, the time
                        // and the buttons, and stops blinking with the time left visible. The
                        // title is cleared unless it already shows no_track.
                        case Stopped:
                            if(Radio25441.this.seekBar == null) {
                                Radio25441.this.seekBar = (SeekBar)Radio25441.this.findViewById(R.id.seekbar);
                            }

                            if(Radio25441.this.seekBar != null) {
                                Radio25441.this.seekBar.setProgress(0);
                            }

                            Radio25441.this.setTimeText("0:00");
                            Radio25441.this.updatePlayButtons(false);
                            if(Radio25441.this.blinkTask != null && Radio25441.this.timeCurrent != null) {
                                Radio25441.this.blinkTask.stop();
                                Radio25441.this.timeCurrent.setVisibility(View.VISIBLE);
                            }

                            if(Radio25441.this.statusText != null && !Radio25441.this.statusText.equals(Radio25441.this.getString(R.string.no_track))) {
                                Radio25441.this.setTrackTitle("");
                            }
                            break;
                        // Preparing shows the new track's title and the pause button at once,
                        // before audio starts, with the time reset to "0:00".
                        case Preparing:
                            if(Radio25441.this.audioService != null) {
                                Radio25441.this.setTrackTitle(Radio25441.this.audioService.getNowPlayingText());
                            }

                            Radio25441.this.updatePlayButtons(true);
                            if(Radio25441.this.blinkTask != null && Radio25441.this.timeCurrent != null) {
                                Radio25441.this.blinkTask.stop();
                                Radio25441.this.timeCurrent.setVisibility(View.VISIBLE);
                            }

                            if(Radio25441.this.seekBar != null) {
                                Radio25441.this.seekBar.setProgress(0);
                            }

                            Radio25441.this.setTimeText("0:00");
                            break;
                        case Playing:
                            // Playing runs updateUi, which also starts the one-second position
                            // updater.
                            Radio25441.this.updateUi();
                            Radio25441.this.updatePlayButtons(true);
                            if(Radio25441.this.blinkTask != null && Radio25441.this.timeCurrent != null) {
                                Radio25441.this.blinkTask.stop();
                                Radio25441.this.timeCurrent.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Paused shows the play button and starts blinking the time.
                            Radio25441.this.updatePlayButtons(false);
                            if(Radio25441.this.blinkTask != null) {
                                Radio25441.this.blinkTask.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the rows so their state markers follow.
                    RecyclerView.Adapter adapter = Radio25441.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.mivorio.dev137436.app217465.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Radio25441.this.seekBar != null) {
                        // A missing seek position extra counts as 0.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app217465.extra.SEEK_POSITION", 0);
                        Radio25441.this.seekBar.setProgress(seekPosition);
                        Radio25441.this.setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app217465.extra.SEEK_POSITION", 0);
                        Radio25441.this.setTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if("com.mivorio.dev137436.app217465.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.NOW_PLAYING_TEXT");
                    // Missing or empty text shows no_track. While the service is stopped,
                    // non-empty text is blanked unless the title already shows no_track. For
                    // example, "Song" arriving after a stop with the title "Old" gives an empty
                    // title.
                    if(nowPlayingText != null && nowPlayingText.length() != 0) {
                        if(Radio25441.this.audioService != null && Radio25441.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio25441.this.statusText != null && !Radio25441.this.statusText.equals(Radio25441.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Radio25441.this.getString(R.string.no_track);
                    }

                    Radio25441.this.setTrackTitle(nowPlayingText);
                } else if(!"com.mivorio.dev137436.app217465.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev137436.app217465.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title; TRACK_CHANGED needs no action here.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Radio25441.this.setTrackTitle(errorMessage);
                    }
                }
            }

        }
    }
}
