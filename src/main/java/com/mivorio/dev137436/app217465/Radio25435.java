/*
 * Runs a radio screen that lists one playlist's tracks in a RecyclerView and drives playback
 * through a bound AudioService, mostly by sending it play, pause, stop, next and previous intents.
 * The playlist is built straight from resource arrays, or, when Playlist.isExpandable says so, it
 * comes from Radio25435_PlaylistManager, which loads, expands and saves it in the background and
 * reports back through broadcasts that PlaylistManagerReceiver handles. onStart binds the audio
 * service and registers three receivers; onStop saves the playlist, unbinds and unregisters them,
 * so any code that touches audioService must cope with it being null or stale. Where possible the
 * activity and the service share one Playlist object, kept aligned by onServiceConnected and
 * syncPlaylist. Per-track context menus add track info lookups, ringtone setting behind permission
 * prompts, sharing and cache control through AudioCacheService.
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

import com.mivorio.dev137436.app217465.AudioService.PlaybackState;
import com.mivorio.dev137436.app217465.CacheItem.CacheState;
import com.mivorio.dev137436.app217465.Playlist.AdvanceReason;
import com.mivorio.dev137436.app217465.Playlist.LoadMode;
import com.mivorio.dev137436.app217465.Playlist.PlaylistBuilder;
import com.mivorio.dev137436.app217465.Playlist.RepeatMode;
import com.mivorio.dev137436.app217465.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity that is both the click listener for the control strip and the row click and context
 * menu listener passed to PlaylistAdapter in refreshTrackList.
 */
public class Radio25435
	extends MivorioActivity
	implements 
		View.OnClickListener, 
		PlaylistAdapter.ItemClickListener, 
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Dialog ids for the legacy showDialog API: onCreateDialog builds each dialog once and
	 * onPrepareDialog fills it before every showing.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending sound request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	private int toolbarColor;
	/**
	 * Bundle keys written by onSaveInstanceState and read back by onCreate;
	 * STATE_GETTING_TRACK_INFO holds the pending item as a Parcelable, not a flag.
	 */
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";		
	private static final String STATE_STATUS_TEXT = "StatusText";	
	private static final String EXTRA_LIST_INDEX = "listIndex";

	/**
	 * -1 means no theme color chosen yet; onCreate then takes ThemeColors.getDefaultColor, and the
	 * share fallback text names this color.
	 */
	int themeColor = -1;		


	/**
	 * Keys in the activity's private preferences written by savePlaybackState; EXTRA_LIST_INDEX is
	 * also read by refreshTrackList to restore the scroll position.
	 */
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	/**
	 * Each of these values serves both as a request type and as the runtime permission request
	 * code, so onRequestPermissionsResult can map a grant straight back to a sound type.
	 */
	private static final int REQUEST_CODE_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_CODE_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_CODE_PERMISSION_ALARM = 3;

	private static boolean sFlag = true;
	private static MivorioActivity.ActivityNavigator sParentChecker = new MivorioActivity.ActivityNavigator();


	/**
	 * A sound request waiting on a permission step: the type is one of the
	 * REQUEST_CODE_PERMISSION_* values and the code is the list position. -1 in both means nothing
	 * is pending, and every end of the flow resets them.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestCode = -1;

	/**
	 * Overwritten in onStart from PodcastPreferences.getPlayMode.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
	 * across recreation and compared with the no-track string.
	 */
	private String statusText;
	/**
	 * One Toast is reused by showToast, so a new message replaces the text of the one on screen.
	 */
	private Toast toast = null;

	/**
	 * Defaults of translucent white; applyThemeColor overwrites both from the swatch or the
	 * toolbar theme.
	 */
	private int toolbarTextColor = 0xDFFFFFFF;
	private int accentTextColor = 0xDFFFFFFF;
	
	/**
	 * serviceBinding is set when bindService is called, serviceBound when the connection arrives;
	 * onStop unbinds if either is set and clears both, so repeated onStart calls do not bind
	 * twice.
	 */
	private boolean serviceBound = false;
    private boolean serviceBinding = false;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SeekBar seekBar;
	private View trackInfoView;
	private AudioService audioService;
	
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareMenuEnabled = false;
	private boolean pendingRefresh;
	private boolean retainingConfig;
	private boolean blinkState = false;
	private final Handler mainHandler = new Handler();
	/**
	 * Polls the service once a second while it plays. Each run copies getPosition into the seek
	 * bar, when one is held, and into the time label, shows 0:00 when the position is -1, and
	 * posts itself again after 1000 ms only while isPlaying is true, so the loop ends on its own
	 * at pause or stop. Without a seek bar it reposts on currentTimeView, which setTimeText has
	 * just looked up.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	// Blinks the current time while playback is paused
	private RepeatingTask blinker = new RepeatingTask(new Runnable() {
		// Each run flips the time label between visible and invisible and inverts blinkState, so
		// two runs make one on-off cycle; RepeatingTask sets the pace. Nothing happens until the
		// label has been looked up.
		public void run() {
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});
	private TextView trackTitleView;
	private TextView currentTimeView;
	/**
	 * True while the track info dialog is open. showTrackInfo sets it and the dialog's OK and
	 * cancel handlers clear it. It survives recreation, and onCreate uses it to refuse a day-old
	 * cached playlist.
	 */
	boolean showingTrackInfo;
	/**
	 * Texts shown by the track info dialog: showTrackInfo fills them, onPrepareDialog hides every
	 * section whose text is null or empty, and the bundle carries them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog. It is saved only while the dialog shows, restored by a
	 * posted scrollTo after the description is set, and reset to 0 for new content.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose details were asked for from the context menu. It must be set before
	 * showDialog(DIALOG_GETTING_TRACK_INFO), because onPrepareDialog reads it to choose and start
	 * the lookup. It is cleared when the answer is shown, on cancel and in onDestroy.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Remembers a spinner request made before refreshMenuItem existed; onCreateOptionsMenu starts
	 * the spinner when it finds this true, and both spinner methods clear it once handled.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it true for
	 * expandable playlists and otherwise keeps the restored value.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether the list comes from the PlaylistManager rather than straight from resources; it
	 * gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Held so the spinner methods can expand or collapse its action view; null before the menu is
	 * built or when refresh was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Running metadata lookup; it is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared once results are shown.
	 */
	Cancellable trackInfoTask;
	/**
	 * URL compared by isNewHtml: a live item whose url equals it skips the network lookup. The
	 * field is volatile, so a write from another thread is seen here.
	 */
	volatile String lastBadHtml;
	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int lastRotation = -1;
	/**
	 * Background pass that reconciles cache flags with the list; onStop cancels it, and
	 * onPostExecute skips the redraw once cancelled.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Connection to AudioService; bindService in onStart or playTrack delivers the service here.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		// Reaches the service through the binder's serviceRef, refreshes the controls, and resumes
		// blinking if this playlist is paused. It then makes the activity and the service agree on
		// one playlist before any pending auto-play.
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            if (audioService != null) {
            	if(isPlayingThisPlaylist()) {
            		if (audioService.getState() == PlaybackState.Paused) {
            			startBlinking();
            		}
            	}
            }
            
            if (playlist != null) {
            	if (audioService != null) {
            		Playlist servicePlaylist = audioService.getPlaylist();
            		if (servicePlaylist != null && servicePlaylist.size() != 0) {
                		// When the service already holds an equivalent non-empty playlist, the
                		// activity adopts the service's instance, so both see the same current
                		// index and state, and points the adapter at it. A different playlist in
                		// the service is left untouched.
                		if(playlist.isSameAs(servicePlaylist)) {
                			playlist = servicePlaylist;
                			audioService.playerType = 3;
                			audioService.setAutoPlay(false);
                			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        					if (adapter != null) {
        						adapter.setPlaylist(servicePlaylist);
        					}
        				}
            		} else {
            			// The service has no playlist yet
            			audioService.setPlaylist(playlist);
            			audioService.playerType = 3;
            			audioService.setAutoPlay(false);
            		}		
            		
	            	// pendingRefresh asks for the first track to start once the service is
	            	// available; clearing it keeps the request from firing twice, here and in
	            	// refreshTrackList.
	            	if (pendingRefresh) {
	        			playTrack(0);
	        			pendingRefresh = false;
	            	}
            	}
            }
		}

		// Only the flag changes; audioService keeps its reference until onDestroy clears it.
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheHelper sessionHolder;
	/**
	 * On connect it keeps the cache service and switches it to this screen's file,
	 * Radio25435_cache.dat; from then on the context menu actions call the service directly
	 * instead of sending intents.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.switchCache("Radio25435" + "_cache.dat");
		}

		// Clears the flag and sessionHolder; audioCacheService keeps its reference, so callers
		// still check it for null only.
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			sessionHolder = null;
		}
	};
	
	/**
	 * Always returns radio_event: the lower-cased prefix plus a suffix.
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio25435_activity_title);
	}


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the one static navigator shared by every instance of this class, passing the
	 * key material.
	 */
	@Override
	protected boolean isParentReachable() {
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}	

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}	

	/**
	 * The empty body means the superclass handling for this callback is not run.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * A swatch color of -1 means none was found, so the control strip keeps its background. The
	 * text color goes on to applyThemeColor, where -1 means read it from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(textColor);
	}

	/**
	 * Dispatches the control strip by view id. Play, pause and stop become intents to the service
	 * and are ignored until it is bound. Previous and next go to the service only when it is
	 * playing this playlist. Shuffle and repeat cycle their modes with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if(audioService != null) {
					// The whole playlist is handed over first, so the TRACK_INDEX extra (the
					// current index, or 0 without a playlist) refers to this list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playTrack = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playTrack.putExtra("com.mivorio.dev137436.app217465.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					
					playTrack.putExtra("com.mivorio.dev137436.app217465.extra.PLAYER_TYPE", 3);
					startService(playTrack);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseTrack = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseTrack);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopTrack = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopTrack);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent playPreviousTrack = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(playPreviousTrack);
				} else if (playlist != null) {
					// Not playing this list: only the highlighted index moves and the rows are
					// redrawn; nothing starts.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent playNextTrack = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(playNextTrack);
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL.
				ShuffleMode shuffleMode = getPlaylistMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist
				// or mode counts as OFF, so the first tap gives ONE_TRACK.
				RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:	
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;					
				}
			}
		}
	}

	/**
	 * Copies the current track and playback state of the audio service's playlist
	 * into the given playlist and hands it to the audio service.
	 * @param playlistToSave
	 */
	private void syncPlaylist(Playlist playlistToSave) {
		if (audioService != null) {
			if (playlistToSave != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null) {
					Playlist.prepare();
					// When the service's playlist does not match the activity's, its current item
					// has to be mapped into playlistToSave. If it is not even the same playlist as
					// playlistToSave, nothing is handed over and the method returns.
					if (!servicePlaylist.matches((Object)playlist)) {							
						if (!servicePlaylist.isSameAs(playlistToSave)) {
							return;
						}
						int serviceIndex = servicePlaylist.getCurrentIndex();
						// The service index is trusted only while it points at the item the
						// service reports as current. Example: the service index is 4 but its
						// current item now sits at index 2 of playlistToSave, so the lookup by
						// item (then by URL) yields 2.
						if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
							// Look up the item the audio service is playing in the new playlist.
							AudioItem serviceItem = audioService.getCurrentItem();
							if (serviceItem != null) {
								serviceIndex = playlistToSave.indexOf(serviceItem);
								if (serviceIndex == -1) {										
									// If there's no exact match, try a match by URL
									serviceIndex = playlistToSave.indexOf(serviceItem.url);
								}
							} else {
								serviceIndex = -1;
							}
						} 
						
						// An index of -1 from a failed lookup is rejected, leaving
						// playlistToSave's own current index in place.
						if (playlistToSave.isValidIndex(serviceIndex)) {
							playlistToSave.setCurrentIndex(serviceIndex);
						}
					}
					
					// The playback state is copied whenever the service had a playlist, whether or
					// not it matched.
					playlistToSave.state = audioService.getState();
				}
				
				// With no playlist in the service, playlistToSave is handed over without any index
				// mapping.
				audioService.setPlaylist(playlistToSave);
				audioService.playerType = 3;
			}
		}
	}	
	
	/**
	 * Inflates the radio controls into the stub, wires the buttons and list, and restores saved
	 * fields. It then obtains the playlist: a manager load already running is left to finish, an
	 * expandable playlist is requested from the manager, and a plain one is built at once from
	 * resource arrays. Playback state arrives later through the binding in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio25435_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id it has in radio_controls.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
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
		
		// A fixed-size linear list; the adapter is attached later by refreshTrackList.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = ThemeColors.getDefaultColor(this);
		}
		
		// True when a track info lookup was pending at save time; like an open info dialog, it
		// blocks use of a day-old cached playlist below.
		boolean restoredTrackInfo = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			this.lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
			this.pendingTrackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			restoredTrackInfo = pendingTrackInfoItem != null;
			this.trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			this.trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			this.trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			this.trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			this.trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			this.trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			this.trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			this.statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			// The restored status line is painted at once, before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}
		
		pendingRefresh = false;
		
		// isLoading means a manager request is still running; its PLAYLIST_LOADED broadcast will
		// supply the playlist, so no new request is made here.
		if (!Radio25435_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio25435_track_types, R.array.Radio25435_track_files);
			if (playlistExpandable) {
				// Load the saved playlist; a day old copy is accepted unless track info is being shown.
				needRefreshAction = true;
				boolean okToUseCache = (!showingTrackInfo && !restoredTrackInfo); 				
				// Example: okToUseCache gives 24 * 60 * 60 * 1000 = 86,400,000 ms as the accepted
				// age; otherwise 0 is passed.
				loadPlaylist(okToUseCache ? 24 * 60 * 60 * 1000L : 0);
			} else {
				// Build the playlist from the resource arrays.
				PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
				// The same id string is built again in expandPlaylist.
				playlistBuilder.id = "Radio25435/" + "radio_playlist_217465_137436_25435";
				PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Radio25435_track_files, R.array.Radio25435_track_titles, R.array.Radio25435_track_descriptions, R.array.Radio25435_track_types);
				resourceBuilder.loadMode = LoadMode.AUTOMATIC;				
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = RepeatMode.OFF;
				resourceBuilder.className = this.getClass().getName();
				playlist = resourceBuilder.build();
				refreshTrackList();
			}
		} else {
			// On a fresh start the expandability is computed here; after recreation the values
			// restored from the bundle are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio25435_track_types, R.array.Radio25435_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// If the manager is mid-expansion the spinner shows again; before the menu exists this
			// only sets startProgressWhenReady.
			if (Radio25435_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
				
		
		// Volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Records the current rotation in lastRotation.
		Display display = ((WindowManager)(getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyThemeColor take the text color from the toolbar theme.
		applyThemeColor(-1);
	}


	/**
	 * Saves track info state, flags and status text so onCreate can rebuild the screen after
	 * recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is stored only when set; otherwise onCreate reads null and sees no
		// lookup in progress.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);			
		// The scroll offset is stored only while the info dialog shows; otherwise the key is
		// absent and onCreate reads its default of 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View v = trackInfoView.findViewById(R.id.scrollview);
				if (v != null) {					
					trackInfoScrollY = v.getScrollY();
					outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
	
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		
		outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Asks a running lookup to stop, then clears the pending item and the service reference held
	 * by this instance.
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
	 * Builds the options menu from radio_list_options_menu, then trims it to the items this screen
	 * offers.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share becomes an always-visible action with its own icon only when shareMenuEnabled;
		// otherwise it is removed.
		if (shareMenuEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);								
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}			
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept and remembered only when needRefreshAction; a spinner asked for
		// before the menu existed starts here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);			
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shuffle items leave consumed false, so they also reach the superclass.
		boolean consumed = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if(audioService != null) {
				Intent stopTrack = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopTrack);
			}
			consumed = true;
			break;
		// This screen always answers with the no-current-track toast.
		case R.id.goto_current_track:
			consumed = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();						
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				consumed = true;
				setRepeatMode(RepeatMode.OFF, null);
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				consumed = true;
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				consumed = true;
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			}
			break;
		// Share text in order of preference: the service's now-playing text (unless empty or the
		// no-track string) plus the item URL when remote; else a description of the local current
		// item; else the listening_to text with the theme color name.
		case R.id.share:
			{
				String shareText = "";
				if(audioService != null && audioService.hasCurrentTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null) {
						if (playingItem.isRemote()) {
							if (shareText.length() > 0) {
								shareText += " ";
							}
							shareText += playingItem.url;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeTrack(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(
						R.string.listening_to, 
						ThemeColors.getColorName(this, themeColor));
				}
	
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				consumed = true;
			}
			break;
		// The list position and playback state are saved before a new expansion replaces the
		// playlist.
		case R.id.refresh:
			{
				savePlaybackState();
				expandPlaylist();					
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				consumed = true;
			}
			break;
		}
		
		return consumed || super.onOptionsItemSelected(item);
	}

	/**
	 * Picks the control strip text color. With -1 it comes from the toolbar_theme attribute, and a
	 * result of 0 means the attribute did not resolve, so the previous color stays. Any other
	 * value is used as given. The play, pause and stop icons are tinted with SRC_IN, and the title
	 * and time labels are recolored.
	 */
	private void applyThemeColor(int swatchColor) {
		if (swatchColor == -1) {
			int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeRes));
			}
		} else {
			toolbarTextColor = swatchColor;
		}
		
		accentTextColor = toolbarTextColor;
		
		// accentTextColor starts as the text color and is replaced by the theme's accent when
		// toolbar_theme resolves.
		int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			accentTextColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeRes), toolbarTextColor);
		}
		
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}
		
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}
		
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Both buttons share okListener, which must tell them apart by its which argument; back-press
	 * or an outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * True only with a service whose playlist isSameAs this activity's; receivers and controls use
	 * it to ignore playback of other lists.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}	

	/**
	 * Builds each dialog once; the framework then calls onPrepareDialog before every showing, and
	 * that is where content is filled in and lookups start.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so that onPrepareDialog and onSaveInstanceState can
				// reach its fields and scroll view.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() { 
							public void onClick(
									DialogInterface dialog, 
									int which) {
								
								showingTrackInfo = false;
							}
						}) 
					.setOnCancelListener(new DialogInterface.OnCancelListener() { 
						public void onCancel(
								DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}) 
					.create();
			}
			break;				
		case DIALOG_GETTING_TRACK_INFO:
			{
				// An indeterminate spinner shown while a lookup runs; showTrackInfo removes it
				// when results arrive.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the lookup and removes the dialog so it is rebuilt next time;
				// with no task running, cancel does nothing more.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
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
	 * For the info dialog, fills every section from the trackInfo fields. For the progress dialog,
	 * starts the lookup for pendingTrackInfoItem: live streams by URL unless isNewHtml rejects it,
	 * assets through an AssetFileDescriptor, and anything else by URL.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				ScrollView scrollView;
	
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// A null or empty title shows the track_has_no_title text instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
	
				// Heading, divider line and text of a section are shown or hidden together, so an
				// empty value leaves no blank heading; album, year, shoutcast and description
				// follow the same pattern.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}						
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}						
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}						
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}						
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
	
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}						
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}						
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}						
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}						
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
	
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}						
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}						
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}						
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}						
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
	
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}						
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}						
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}						
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}						
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
	
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}						
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}						
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted, so it runs after the new text has been laid out.
						scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							final ScrollView scrollViewToScroll = scrollView; 
							scrollView.post(new Runnable() {
								public void run() {
									scrollViewToScroll.scrollTo(0, trackInfoScrollY);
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
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The item is read once; a lookup result later clears the field through showTrackInfo
			// or refreshTrackInfo.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {					
				if (item.type.isLive()) {
					// A live URL equal to lastBadHtml skips the network, and the dialog is shown
					// with StreamStats.empty(), which gives only the local title and description.
					boolean doTask = isNewHtml(item.url);
					if (doTask) {
						pendingTrackInfoItem = item;
						MetadataTask.TrackCallback callback = new Radio25435LoadListener(this, item);
						MetadataTask task = new MetadataTask(callback);
						trackInfoTask = task;
						task.execute(item.url);							
					} else {
						showTrackInfo(item, StreamStats.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					TrackInfoCallback callback = new Radio25435TrackInfoCallback(this, item);
					// Assets are read from the app package, so their metadata task gets a file
					// descriptor rather than a URL.
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						trackInfoTask = task;
						try {
							String url = item.url;
							// Example: folder audio and url song.mp3 open audio/song.mp3; a null
							// or empty folder uses the url as it is.
							String assetFolder = playlist != null ? playlist.folder : null;
							if (assetFolder != null && !("".equals(assetFolder))) {
								url = assetFolder + "/" + url;
							}
								
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(url);
							task.execute(assetFileDescriptor);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Radio25435ShowInfoTask(this, item));
							}
						}
					} else {
						UrlMetadataTask task = new UrlMetadataTask(callback);
						trackInfoTask = task;
						task.execute(item.url);
					}
				}
			} else {
				// Without a pending item there is nothing to fetch, so the progress dialog is
				// replaced by an error toast.
				if (mainHandler != null) {
					mainHandler.post(new Radio25435ToastTask(this));
				}
			}
		}
	}

	/**
	 * Saves the list position and playback state each time the screen leaves the foreground, and
	 * clears the retaining flag.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * The request code is the request type (1, 2 or 3) and pendingRequestCode holds the list
	 * position, so a grant resumes setAsSound for that row. Pending state is cleared after every
	 * result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
		case REQUEST_CODE_PERMISSION_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_CODE_PERMISSION_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_CODE_PERMISSION_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestCode, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestType = -1;
		pendingRequestCode = -1;
	}
	

	/**
	 * Returning from the system write-settings screen: if the permission is now granted and a
	 * request is still pending, the flow goes on to the storage permission step with the saved
	 * type and position; otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingRequestCode != -1) {
					requestWriteStorage(pendingRequestType, pendingRequestCode);
				}
			} else {
				pendingRequestType = -1;
				pendingRequestCode = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * For expandable playlists, acts on the manager's saved status: EXPANDED triggers a fresh
	 * expansion and SAVED a reload that accepts a copy up to 86,400,000 ms old; other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio25435_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}	

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the framework is collecting retained state; onPause sets the flag back to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Reads the play mode, binds the audio service unless already bound or binding, and registers
	 * receivers for service state, ringtone results and manager results, which onStop undoes. The
	 * null checks keep repeated calls from registering twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayMode(this);
		if(!serviceBound && !serviceBinding) {
			// serviceBinding is set before the call, so onStop unbinds even if onServiceConnected
			// has not arrived yet.
			serviceBinding = true;
			Intent bindIntent = new Intent("com.mivorio.dev137436.app217465.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev137436.app217465.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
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
					"com.mivorio.dev137436.app217465.Radio25435.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev137436.app217465.Radio25435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev137436.app217465.Radio25435.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev137436.app217465.Radio25435.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev137436.app217465.Radio25435.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Works only with a service reference kept from an earlier binding; with none it returns
		// at once, and onServiceConnected repaints later.
		updateNowPlayingUi();
	}

	/**
	 * Asks the manager to load Radio25435_playlist.json, accepting a copy no older than
	 * maxAgeMsecs; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMsecs) {					
		Intent loadPlaylist = new Intent(
				"com.mivorio.dev137436.app217465.Radio25435.PlaylistManager.action.LOAD", 
				null,
				this,
				Radio25435_PlaylistManager.class);
		loadPlaylist.putExtra(
				"com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", 
				"Radio25435" + "_playlist.json");
		loadPlaylist.putExtra(
				"com.mivorio.dev137436.app217465.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				maxAgeMsecs);
		startService(loadPlaylist);
	}
	/**
	 * Mirrors onStart: it saves an expandable playlist, cancels the cache pass, unbinds and
	 * unregisters, and drops cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// A save is skipped while the manager is already saving.
		if (playlistExpandable) {
			if (!Radio25435_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
	        serviceBound = false;
	        serviceBinding = false;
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
		// Dropping the cached title view makes updateNowPlayingUi write the title again on its
		// next call; the seek bar is looked up again by resetSeekBar.
		trackTitleView = null;		
		seekBar = null;
	   
        stopRefreshSpinner();
		// onServiceConnected starts blinking again after onStart binds, if still paused.
		stopBlinking();
	}

	private void savePlaylist() {
		// Save the playlist using the PlaylistManager.
		Intent saveIntent = new Intent(
				"com.mivorio.dev137436.app217465.Radio25435.PlaylistManager.action.SAVE", 
				null,
				this,
				Radio25435_PlaylistManager.class);
		saveIntent.putExtra(
				"com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", 
				"Radio25435" + "_playlist.json");
		// The playlist object does not travel in the intent; it is placed in the manager's static
		// slot before the SAVE request is sent, which carries only the file name.
		Radio25435_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Below API 23 writing system settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}
	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports a device
	 * without a phone radio.
	 */
	private boolean hasTelephony() {	
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);		
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView's -1 for a detached row, are ignored.
		if (position >= 0) {
			playTrack(position);
			
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Builds the per-row menu. Each entry's item id is the row position and its group id picks the
	 * action, which is how onContextItemSelected gets both back; invalid positions get no entries.
	 */
	@Override
	public void onCreateContextMenu(
			ContextMenu menu,
			int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(
						MENU_GROUP_SHOW_TRACK_INFO, 
						position,
						0, 
						R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);					
				}
				// The ringtone entry also needs telephony, matching the check in setAsSound.
				if (ringtoneAllowed && hasTelephony()) {
					menu.add(
						MENU_GROUP_RINGTONE, 
						position,
						Menu.NONE, 
						R.string.audio_context_menu_ringtone);
				}
				if (notificationSoundAllowed) {
					menu.add(
						MENU_GROUP_NOTIFICATION, 
						position,
						Menu.NONE, 
						R.string.audio_context_menu_notification_sound);
				}
				if (alarmSoundAllowed) {
					menu.add(
						MENU_GROUP_ALARM, 
						position,
						Menu.NONE, 
						R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(
						MENU_GROUP_SHARE, 
						position,
						Menu.NONE, 
						R.string.audio_context_menu_share);
				}
			}
		}
	}	

	/**
	 * Recovers the row from the item id and acts by group id. An id of -1 or an unknown group
	 * leaves consumed false and passes the item to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(
			MenuItem context) {	
		final int position = context.getItemId(); 
		boolean consumed = false;
		if (position != -1) {
			consumed = true;
			switch (context.getGroupId()) {
			case MENU_GROUP_SHOW_TRACK_INFO:
				if (playlist != null) {
					final AudioItem item = playlist.getItem(position);
					if (item != null) {
						item.type.isLive();
						pendingTrackInfoItem = item;
						// Showing the progress dialog triggers onPrepareDialog, which starts the
						// lookup for pendingTrackInfoItem.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case MENU_GROUP_RINGTONE:
				if (ringtoneAllowed) {
					// Settings write access is checked first; without it the user is sent to the
					// system screen, and onActivityResult later resumes with the storage
					// permission step.
					if (canWriteSettings()) {
						requestWriteStorage(
							REQUEST_CODE_PERMISSION_RINGTONE,
							position);
					} else {
						requestWriteSettings(REQUEST_CODE_PERMISSION_RINGTONE, position);
					}
				}
				break;
			case MENU_GROUP_NOTIFICATION:
				if (notificationSoundAllowed) {
					if (canWriteSettings()) {
						requestWriteStorage(
								REQUEST_CODE_PERMISSION_NOTIFICATION,
								position);
					} else {
						requestWriteSettings(REQUEST_CODE_PERMISSION_NOTIFICATION, position);
					}
				}
				break;
			case MENU_GROUP_ALARM:
				if (alarmSoundAllowed) {
					if (canWriteSettings()) {
						requestWriteStorage(
								REQUEST_CODE_PERMISSION_ALARM,
								position);
					} else {
						requestWriteSettings(REQUEST_CODE_PERMISSION_ALARM, position);
					}
				}
				break;
			case MENU_GROUP_SHARE:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							String shareText = describeTrack(item);
							if (shareText.length() == 0) {
								shareText = getString(
									R.string.listening_to, 
									ThemeColors.getColorName(this, themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);						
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
			case MENU_GROUP_PLAY:
				playTrack(position);
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case MENU_GROUP_START_PLAYBACK:
				playTrack(position);
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Stop and pause act only when this row is the current track of the playlist the
			// service is playing; other rows are ignored.
			case MENU_GROUP_STOP_PLAYBACK:
				if (audioService != null) {
					if (playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						if (playlist.isSameAs(servicePlaylist)) {
							if (playlist.isCurrentIndex(position)) {
								audioService.playerType = 3;								
								audioService.setAutoPlay(false);
								Intent stopTrack = new Intent(
										audioService.getStopAction(), 
										null,
										this, 
										audioService.getClass());
								startService(stopTrack);
							}
						}
					}
				}
				break;

			case MENU_GROUP_PAUSE_PLAYBACK:
				if (audioService != null) {
					if (playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						if (playlist.isSameAs(servicePlaylist)) {
							if (playlist.isCurrentIndex(position)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent pauseTrack = new Intent(
										audioService.getPauseAction(), 
										null,
										this, 
										audioService.getClass());
								startService(pauseTrack);
							}
						}
					}
				}
				break;

			// Live streams and items that are not downloadable are skipped. With a bound cache
			// service the download starts directly with true as its last argument; otherwise a
			// DOWNLOAD intent with AUTOPLAY true is sent. The plain cache action below passes
			// false in both places.
			case MENU_GROUP_PRECACHE:
				if (playlist != null ) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (item.isDownloadable()) {
							if (!item.type.isLive()) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(item.url, false, true);
								} else {
									Intent downloadTrack = new Intent(
										"com.mivorio.dev137436.app217465.AudioCache.action.DOWNLOAD", 
		                				null, 
		        						getApplicationContext(), 
		        						AudioCacheService.class);
		                			downloadTrack.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", item.url);
									downloadTrack.putExtra("com.mivorio.dev137436.app217465.extra.AUTOPLAY", true);
									startService(downloadTrack);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
				}
				break;

			case MENU_GROUP_CACHE:
				if (playlist != null ) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (item.isDownloadable()) {
							if (!item.type.isLive()) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(item.url, false, false);
								} else {
									Intent downloadTrack = new Intent(
											"com.mivorio.dev137436.app217465.AudioCache.action.DOWNLOAD", 
			                				null, 
			        						getApplicationContext(), 
			        						AudioCacheService.class);
			                			downloadTrack.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", item.url);
										downloadTrack.putExtra("com.mivorio.dev137436.app217465.extra.AUTOPLAY", false);
										startService(downloadTrack);									
								}
							}
						}
					}
				}
				break;
			
			// Pausing needs the bound cache service; without it nothing happens.
			case MENU_GROUP_PAUSE_DOWNLOADING:
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						audioCacheService.cancelDownload(item.url);
					}
				}
				break;
			
			// Deletes through the bound cache service, or sends a DELETE intent when it is not
			// bound.
			case MENU_GROUP_DELETE:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(item.url);
						} else {
							Intent deleteTrack = new Intent(
									"com.mivorio.dev137436.app217465.AudioCache.action.DELETE", 
	                				null, 
	        						getApplicationContext(), 
	        						AudioCacheService.class);
	                			deleteTrack.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", item.url);
								startService(deleteTrack);									
						}
					}
				}
				break;
			
			// For the service's current track, the playback position is reset as well as the
			// stored cache progress. For any other row only the cache progress is set to 0, and
			// only when the cache service is bound. The list redraws when either happened.
			case MENU_GROUP_RESET_PROGRESS:
				if (audioService != null 
						&& playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean doChange = false;
					if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUrl(position), 0);
						}
						doChange = true;
					} else if (audioCacheService != null) {
						doChange = true;
						audioCacheService.setProgress(playlist.getUrl(position), 0);
					}
					if (doChange) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			default:
				consumed = false;
				break;
			}
		}
		return consumed || super.onContextItemSelected(context);	
	}	

	/**
	 * Menu group ids set in onCreateContextMenu and dispatched in onContextItemSelected; the
	 * group, not the item id, selects the action.
	 */
	static final int MENU_GROUP_RINGTONE = 1;
	static final int MENU_GROUP_NOTIFICATION = 2;
	static final int MENU_GROUP_ALARM = 3;
	static final int MENU_GROUP_SHARE = 4;
	static final int MENU_GROUP_SHOW_TRACK_INFO = 6;
	static final int MENU_GROUP_PRECACHE = 11;
	static final int MENU_GROUP_CACHE = 12;
	static final int MENU_GROUP_PAUSE_DOWNLOADING = 13;
	static final int MENU_GROUP_PLAY = 14;
	static final int MENU_GROUP_START_PLAYBACK = 15;
	static final int MENU_GROUP_PAUSE_PLAYBACK = 16;
	static final int MENU_GROUP_STOP_PLAYBACK = 17;
	static final int MENU_GROUP_RESET_PROGRESS = 18;
	static final int MENU_GROUP_DELETE = 19;

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name;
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
	 * Stores the pending request, then makes sure storage write permission is granted before
	 * setAsSound runs. If it is missing, a rationale dialog may come first; the system prompt's
	 * result arrives in onRequestPermissionsResult under requestType as its request code.
	 */
	private void requestWriteStorage(int requestType, int requestCode) {
		pendingRequestType = requestType;
		pendingRequestCode = requestCode;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=  PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, 
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
					getString(
						R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Reads pendingRequestType when the button is pressed, not
									// when the dialog was built.
									ActivityCompat.requestPermissions(
										Radio25435.this, 
										new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE},									
										pendingRequestType);
									break;
									
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestType = -1;
									pendingRequestCode = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingRequestCode = -1;
							}
						});
			} else {
				// No rationale needed: the system prompt is shown at once.
				ActivityCompat.requestPermissions(
						this, 
						new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		} else {
			// Permission already held: the sound is set now and the pending state cleared, so no
			// later callback repeats it.
			switch (requestType) {
			case REQUEST_CODE_PERMISSION_RINGTONE:
				setAsSound(requestCode, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_CODE_PERMISSION_NOTIFICATION:
				setAsSound(requestCode, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_PERMISSION_ALARM:
				setAsSound(requestCode, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestType = -1;
			pendingRequestCode = -1;
		}
	}

	/**
	 * Explains the need, then opens the system ACTION_MANAGE_WRITE_SETTINGS screen for this
	 * package; the result comes back under REQUEST_CODE_WRITE_SETTINGS.
	 */
	private void requestWriteSettings(int requestType, final int requestCode) {
		pendingRequestType = requestType;
		pendingRequestCode = requestCode;
		showConfirmDialog(
			getString(
				R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev137436.app217465"));
							startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
							break;
							
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestType = -1;
							pendingRequestCode = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRequestCode = -1;
					}
				});
	}
	
	/**
	 * Sends the row's item to SetRingtoneService as a ringtone, notification or alarm sound after
	 * checks: external storage must be mounted, the row must exist, live streams are refused, and
	 * a ringtone needs telephony. Each failure shows a toast.
	 */
	private void setAsSound(
			final int position, 
			final int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);				
				}

				if (item != null) {
					// Live streams cannot be set; the toast names the sound type through
					// getSoundTypeName.
					if (item.type.isLive()) {
						Toast.makeText(
							this,
							getString(
								R.string.unable_to_set_live_stream, 
								getSoundTypeName(soundType)), 
							Toast.LENGTH_LONG).show();						
					} else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) { 
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi, 
								Toast.LENGTH_LONG).show();						
					} else {
						Intent startIntent = new Intent(this, SetRingtoneService.class);
						startIntent.putExtra("com.mivorio.dev137436.app217465.SetRingtoneService.AUDIO_ITEM", item);
						startIntent.putExtra("com.mivorio.dev137436.app217465.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						startIntent.putExtra("com.mivorio.dev137436.app217465.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(startIntent);
					}
				} else {
					Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item, 
						Toast.LENGTH_LONG).show();
				}

			} else {
				Toast.makeText(
					this,
					R.string.error_no_playlist, 
					Toast.LENGTH_LONG).show();
			}
			
		} else {
			Toast.makeText(
				this,
				getString(
					R.string.unable_to_set_no_external_storage, 
					getSoundTypeName(soundType)), 
				Toast.LENGTH_LONG).show();
		}
	}	
	
	/**
	 * Its onReceive is empty, so any intent delivered to it is ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the controls from service broadcasts, but only while the service plays this
	 * playlist; broadcasts about other lists are dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(isPlayingThisPlaylist()) {
				if ("com.mivorio.dev137436.app217465.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.STATE");
					intent.getIntExtra("com.mivorio.dev137436.app217465.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlaybackState constant.
					PlaybackState state = PlaybackState.valueOf(stateName); 
					switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					// On stop the title is cleared unless it already shows the no-track text.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
						
					// Playing repaints everything through updateNowPlayingUi, which also starts
					// the once-a-second progress loop.
					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
						
					// Pause shows the play button and makes the time label blink until the next
					// state change.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
					}
	
					// Every state change redraws the rows, so row indicators follow the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev137436.app217465.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev137436.app217465.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						int position = intent.getIntExtra("com.mivorio.dev137436.app217465.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev137436.app217465.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String status = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no-track string. While the service is stopped and the
					// title shows something else, the title is blanked instead of showing the new
					// text.
					if (status == null || status.length() == 0) {
						status = getString(R.string.no_track);
					} else if (audioService != null 
							&& audioService.getState() == PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						status = "";
					}
					setTrackTitle(status);
				} else if (!"com.mivorio.dev137436.app217465.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev137436.app217465.broadcast.ERROR".equals(action)) {
					// TRACK_CHANGED is registered but falls through every branch, so it changes
					// nothing; an ERROR puts its message in the title line when one is present.
					String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}	
	}

	/**
	 * Registered in onStart for the ringtone service's result broadcasts; both branches are empty,
	 * so neither result changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(
	            Context context, 
	            Intent intent) {
	        String action = intent.getAction();
	        if ("com.mivorio.dev137436.app217465.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        } else if ("com.mivorio.dev137436.app217465.SetRingtoneService.ERROR".equals(action)) {
	        }
	    }
	}
	
	/**
	 * Starts a background expansion of the resource arrays into a full playlist that is saved
	 * afterwards. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast, which stops the
	 * spinner started here.
	 */
	private void expandPlaylist() {
		// Ask the PlaylistManager to expand the playlist and save it afterwards.
		Intent expandIntent = new Intent("com.mivorio.dev137436.app217465.Radio25435.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio25435_PlaylistManager.class);
		// The template carries the same id, modes and class name as the one built in onCreate; the
		// manager fills its tracks from the resource ids below.
		PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
		playlistBuilder.id = "Radio25435/" + "radio_playlist_217465_137436_25435";
		playlistBuilder.loadMode = LoadMode.AUTOMATIC;				
		playlistBuilder.shuffleMode = getPlaylistMode();				
		playlistBuilder.repeatMode = RepeatMode.OFF;
		playlistBuilder.className = this.getClass().getName();
				
		Radio25435_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		
		expandIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILES_RES_ID", R.array.Radio25435_track_files);
		expandIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio25435_track_titles);
		expandIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio25435_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio25435_track_types);
		expandIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", "Radio25435" + "_playlist.json");
		
		// Asks the manager to write the expanded playlist to the same JSON file that loadPlaylist
		// reads.
		expandIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(expandIntent);
		
		startRefreshSpinner();
	}

	/**
	 * Saves the first fully visible row (0 when none is fully visible), plus the playlist's state
	 * name and current index, to the activity's private preferences; refreshTrackList scrolls back
	 * to that row.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {				
			int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (visibleIndex == -1) {
				visibleIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(EXTRA_LIST_INDEX, visibleIndex);
					if (playlist != null) {
						editor.putString(PLAYER_STATE, playlist.state.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Repaints title, time and buttons from the service when it plays this list. The title is
	 * written only when the title view is not cached, as after onStop or playTrack. The progress
	 * loop is scheduled 1000 ms out while playing.
	 */
	private void updateNowPlayingUi() {					
		if (audioService != null) {
			if(isPlayingThisPlaylist()) {
				if (audioService.hasCurrentTrack()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						if (currentTimeView != null) {
							currentTimeView.postDelayed(progressUpdater, 1000);
						}
					}
				} else {
					setTimeText("0:00");
				}
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Swaps the two buttons. Passing true while the service plays this list shows pause and hides
	 * play; anything else shows play. Example: a Paused broadcast passes false, so play is
	 * visible.
	 */
	private void updatePlayPauseButtons(boolean showPlayIfStopped) {
		boolean showPlay = false;
		
		if (showPlayIfStopped) {
			if (isPlayingThisPlaylist()) {
				showPlay = true;
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPlay) {			
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPlay) {			
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Looks up the time label lazily and writes to it only once it is found.
	 */
	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text is still saved across
	 * recreation.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Visibility is restored because the blinker may have left the label invisible; nothing
	 * happens until the label has been looked up.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up the seek bar lazily, sets it to 0, and shows 0:00.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Moves the local current index to position and, when the adapter has an item there and a
	 * service reference exists, hands the playlist over and sends a play intent for that index.
	 */
	private void playTrack(int position) {
		
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// No adapter or no item means no request is sent, though the local index has already
		// moved.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent playTrack = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playTrack.putExtra("com.mivorio.dev137436.app217465.extra.TRACK_INDEX", position);
				startService(playTrack);
				
				// Dropping the cached title view makes the following updateNowPlayingUi write the
				// new title.
				trackTitleView = null;
				// With no live binding, the same play intent is used to bind, and
				// onServiceConnected repaints; otherwise the controls refresh now.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(playTrack, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlayingUi();
				}
			}
		}
	}
	
	/**
	 * Creates the adapter once, with this activity as its listeners and the radio row layout, or
	 * points the existing one at the current playlist. It then restores the saved scroll position
	 * and handles a pending auto-play.
	 */
	private void refreshTrackList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
					new PlaylistAdapter(
						this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_radio25435));
			} else {
				PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			// Scroll to last visible item
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int visibleIndex = prefs.getInt(EXTRA_LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(visibleIndex);
				}
			}							
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so the first track starts when the service is stopped,
				// or when it is paused on a different playlist. Example: paused on this same list,
				// so no auto-play.
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}	
	
	/**
	 * Builds the listening_to share text. Example: title Song, album A, no artist, year 1999 gives
	 * Song (A, 1999), followed by a space and the URL for remote items. With no title the URL
	 * alone is used, and an item that is null or has neither gives the format filled with an empty
	 * string.
	 */
	private String describeTrack(AudioItem item) {
		String trackInfo = "";
		if (item != null) {
			String title = item.title;
			if (title == null || title.length() <= 0) {
				if (item.url != null && item.url.length() > 0) {
					trackInfo = item.url;
				}
			} else {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) { 
						title += " ";
					}
					title += item.url;
				}
				trackInfo = title;
			}
		}
		return getString(R.string.listening_to, trackInfo);			 
	}

	/**
	 * True for any non-null URL other than lastBadHtml.
	 */
	private boolean isNewHtml(String toPlay) {
		boolean newHtml = toPlay != null 
				&& !toPlay.equals(lastBadHtml);
		return newHtml;
	}
	
	/**
	 * Clears the task and pending item on the calling thread, then posts the UI work to the main
	 * handler. There it removes the progress dialog, fills the track info fields from item and
	 * stats, and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final StreamStats stats) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// stats is compared by reference with StreamStats.empty(), the object passed
					// when a lookup was skipped.
					if (stats != null && stats != StreamStats.empty()) {
						final String eol = System.getProperty("line.separator");
						// Example: item title Station and song title Tune give Station, a blank
						// line, then Tune.
						if (stats.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + eol + eol + stats.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						
						// Five lines in order: online or offline status, current with unique
						// listeners, peak, maximum, and bitrate.
						trackInfoShoutcast = 
								(stats.online != 0 ? getString(R.string.metadata_status_online) :  getString(R.string.metadata_status_offline))
								 + eol 
								+ getString(
									R.string.metadata_current_listeners, 
									stats.currentListeners, 
									stats.uniqueListeners) + eol
								+ getString(
									R.string.metadata_peak_listeners, 
									stats.peakListeners) +	eol
								+ getString(R.string.metadata_max_listeners, 
									stats.maxListeners) + eol
								+ getString(R.string.metadata_bitrate, 
									stats.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are emptied, so onPrepareDialog hides those sections;
					// the dialog opens scrolled to the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.url);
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
		pendingTrackInfoItem = null;
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) { 
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}			
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to both the local and the service playlist and stores its name under
	 * PLAYLIST_MODE, where getPlaylistMode reads it back first.
	 */
	private void setPlaylistMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app217465.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies the mode through the service and to the local playlist, then stores its name under
	 * REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app217465.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// ======================================================================
	// Refresh methods

	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {				
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the refresh action view if present and always drops any remembered request.
	 */
	private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
	}	
	
	/**
	 * Resolves the shuffle mode: the stored preference first, then the local playlist's mode, then
	 * the service's, and SEQUENTIAL when none is available.
	 */
	private ShuffleMode getPlaylistMode() {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app217465.AudioActivity", MODE_PRIVATE);
		String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		ShuffleMode shuffleMode = modeName != null ? ShuffleMode.valueOf(modeName) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * Applies manager results. A loaded or expanded playlist replaces the local one, and a failed
	 * load starts an expansion. PLAYLIST_SAVED needs no action, and among errors only
	 * ERROR_EXPANDING changes anything: it stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app217465.Radio25435.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the new playlist to the audio service only if it has no playlist or is using this one.
				boolean audioServiceServicePlaylist = audioService != null 
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));								
				// The repeat mode is read from the old playlist before it is replaced, and the
				// shuffle mode from getPlaylistMode.
				RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
				ShuffleMode shuffleMode =  getPlaylistMode();
				Playlist newPlaylist = Radio25435_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// After loading, repeat is kept from the previous playlist and shuffle comes from
					// getPlaylistMode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;							
					syncPlaylist(playlist);
					refreshTrackList();
					// The loaded playlist, now with modes and index aligned, is written back
					// through the manager.
					savePlaylist();
					// audioServiceServicePlaylist was computed before playlist was replaced, so it
					// compares the service with the old list.
					if (audioServiceServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev137436.app217465.Radio25435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy: the playlist is built again from resources.
				expandPlaylist();
			} else if ("com.mivorio.dev137436.app217465.Radio25435.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, except no save is sent, since the expand request already
				// asked the manager to save.
				boolean audioServiceServicePlaylist = audioService != null 
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));								
				RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
				ShuffleMode shuffleMode =  getPlaylistMode();
				Playlist newPlaylist = Radio25435_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;							
					syncPlaylist(playlist);
					refreshTrackList();
					if (audioServiceServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops whether or not a playlist was delivered.
				stopRefreshSpinner();
			} else if (!"com.mivorio.dev137436.app217465.Radio25435.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev137436.app217465.Radio25435.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant.
				String statusName = intent.getStringExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);								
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
	 * Reconciles each list item's cache record with reality off the main thread, and redraws the
	 * list on completion when anything changed. The radio field must be set before execution;
	 * every access goes through it.
	 */
	final class CacheSyncTask extends AsyncTask {		
		Radio25435 radio;
		@Override
		protected final Object doInBackground(Object[] args) {
			boolean doRefresh = false;
			if (radio.playlist != null && radio.audioCacheService != null) {
				// Both cache settings are read once per pass.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoCache = CacheSettings.isDownloadEnabled();
				if (radio.audioService != null) {
					boolean isPlayingThisPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					// When the service plays another list, items are compared against
					// AudioItem.empty() instead of a real current item.
					AudioItem playingItem = isPlayingThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int count = radio.playlist.size(); 
					// The loop stops early once the task is cancelled.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							boolean changed = false;
							String url = item.url;
							boolean isPlayingItem = item.isSameAs(playingItem);
							
							// Sync Downloaded state
							boolean fileIsCached = false;
							if (radio.audioCacheService.hasItem(url)) {
								// Item is in cache
								CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									// Cache item is marked as downloaded, so verify that it is.
									if (cacheEnabled) {
										if (radio.audioCacheService != null) {
											if (url != null && !"".equals(url)) {
												File file = new File(radio.audioCacheService.getFilePath(url));
												if (file.exists()) {
													fileIsCached = true;
												}
											}
										}
									}
									// With caching disabled no file check is made, so every item
									// marked downloaded is reset. Example: cacheEnabled false and
									// downloaded true give setDownloaded(url, false) and changed
									// true.
									if (!fileIsCached) {
										radio.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								}

								CacheState cacheItemState = cacheItem.state;
								// Queued downloadable non-live items start downloading only when
								// automatic download is on.
								if (autoCache && cacheItemState == CacheState.QUEUED) {
									if (item.isDownloadable()) {
										boolean isLiveStream = item.type.isLive();
										if (!isLiveStream) {
											radio.audioCacheService.startDownload(item.url, false, false);
										}
									}								
								}
								else if (cacheItemState == CacheState.PLAYING 
										|| cacheItemState == CacheState.STREAMING) {
									// A PLAYING or STREAMING record left on an item the service is
									// not playing is set to STOPPED.
									if (!isPlayingThisPlaylist || !isPlayingItem) {
										radio.audioCacheService.setStatus(url, CacheState.STOPPED);
										changed = true;
									}
								}
							}
							
							// Sync Status
							if (isPlayingThisPlaylist) {
								// Only the service's current item gets a live status: STREAMING or
								// PLAYING while playing, PAUSED while paused. Since this marks
								// changed on every pass, the list redraws after each run while
								// something plays.
								if (isPlayingItem) {
									if (radio.audioService.isPlaying()) {
										if (radio.audioService.isStreaming()) {
											radio.audioCacheService.setStatus(url, CacheState.STREAMING);								
											changed = true;
										} else {
											radio.audioCacheService.setStatus(url, CacheState.PLAYING);								
											changed = true;												
										}
									} else if (radio.audioService.isPaused()) {
										radio.audioCacheService.setStatus(url, CacheState.PAUSED);								
										changed = true;
									} 
								}
							}
							if (changed) {
								doRefresh = true;
							}
						}
					}
				} else {
					// Without a service only the downloaded flags are checked; queued and playing
					// states are left alone.
					int count = radio.playlist.size(); 
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							boolean changed = false;
							String url = item.url;
							// Sync Downloaded state
							boolean fileIsCached = false;
							if (radio.audioCacheService.hasItem(url)) {
								// Item is in cache
								CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									// Cache item is marked as downloaded, so verify that it is.
									if (cacheEnabled) {
										if (radio.audioCacheService != null) {
											if (url != null && !"".equals(url)) {
												File file = new File(radio.audioCacheService.getFilePath(url));
												if (file.exists()) {
													fileIsCached = true;
												}
											}
										}
									}
									if (!fileIsCached) {
										radio.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								}
							}
							if (changed) {
								doRefresh = true;
							}
						}
					}								
				}
			}
			// The result is boxed, since the raw AsyncTask passes Object to onPostExecute.
			return new Boolean(doRefresh);
		}

		@Override
		protected final void onCancelled() {
		}
	
		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled pass never touches the list, even if it finished its loop.
			if (!isCancelled()) {
				boolean doRefresh = ((Boolean)result).booleanValue();
				if (doRefresh) {
					if (radio.recyclerView != null) {
						RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}	

}
