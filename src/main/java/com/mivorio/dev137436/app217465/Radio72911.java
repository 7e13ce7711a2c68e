/*
 * Shows one radio station's playlist in a RecyclerView, with play, pause and stop controls, and
 * drives a bound AudioService by sending it start intents and reacting to its broadcasts. The
 * playlist is either built directly from resource arrays or, when it is expandable, loaded,
 * expanded and saved by Radio72911_PlaylistManager, whose broadcasts replace the activity's
 * playlist and hand it to the service. onStart binds the player service and registers three
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so every visible period
 * repeats that pairing. Track context-menu actions run a track-info lookup through a progress
 * dialog and then an info dialog, set a ringtone, notification or alarm sound through a chain of
 * permission requests, or share the track text. Shuffle and repeat modes are kept in a shared
 * preferences file, while the scroll row and player state go to the activity's own preferences.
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

public class Radio72911 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Dialog ids for showDialog: showing DIALOG_GETTING_TRACK_INFO starts a metadata lookup in
	 * onPrepareDialog, and DIALOG_TRACK_INFO displays the fields that showTrackInfo fills in.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Static, so it is shared by every instance; in this class only isParentReachable uses it.
	 */
	private static MivorioActivity.ActivityNavigator navigationHelper = new MivorioActivity.ActivityNavigator();

	/**
	 * -1 marks "not resolved yet"; onCreate swaps it for the theme's default colour, and it is
	 * used as the fallback text when sharing finds no track title.
	 */
	private int accentColor = -1;
	private int toolbarSwatch;
	/**
	 * Each of these four flags gates both the entry that onCreateContextMenu adds and the matching
	 * case in onContextItemSelected, so the two always agree.
	 */
	private boolean ringtoneAllowed;
	private boolean notificationAllowed;
	private boolean alarmAllowed;
	private boolean shareAllowed;
	private boolean shareEnabled;
	/**
	 * Flipped on every blinker run, so it alternates the time label between shown and hidden.
	 */
	private boolean timeVisible;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * Text and icon colour for the controls, set by applyToolbarColor; activeColor is the theme
	 * accent derived from it.
	 */
	private int toolbarColor;
	private int activeColor;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Last text passed to setTitleText, kept even when the view is missing so it survives
	 * recreation and can be compared with R.string.no_track by the service receiver.
	 */
	private String statusText;
	/**
	 * The list the adapter shows; it can be replaced by the service's own object when the two are
	 * the same playlist, or by one delivered by the playlist manager.
	 */
	private Playlist playlist;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheHelper cacheHelper;
	private CacheStateTask cacheTask;
	private boolean playerBound;
	/**
	 * True from the bindService call until onStop, even before the connection arrives, so onStart
	 * does not bind twice and onStop still unbinds a pending bind.
	 */
	private boolean bindRequested;
	private ServiceConnection playerConnection;
	private ServiceConnection cacheConnection;
	private AudioServiceReceiver playerReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioService audioService;
	private RepeatingTask blinker;
	private Runnable progressUpdater;
	/**
	 * Whether the refresh menu item is kept; saved in the bundle so a recreated activity keeps the
	 * same menu.
	 */
	private boolean needRefresh;
	private boolean playlistExpandable;
	private boolean retainedForConfigChange;
	/**
	 * Set when the refresh animation is requested before the menu exists; onCreateOptionsMenu
	 * starts the animation once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * When true, the next service connection or adapter update plays track 0 and then clears it.
	 */
	private boolean refreshPending;
	private static boolean first = true;
	private Toast toast;
	private MenuItem refreshItem;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private PlayerType playerType;
	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and track index of a ring-sound request
	 * waiting on a permission; -1 in both means nothing is pending.
	 */
	private int permissionRequestCode;
	private int pendingTrackIndex;
	/**
	 * Created with the activity, so work posted from lookup callbacks runs on the thread that
	 * built the activity.
	 */
	private final Handler handler = new Handler();
	private int lastRotation;
	/**
	 * Content view of the track-info dialog, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * True while the info dialog is up; saved in the bundle and cleared by the dialog's OK and
	 * cancel listeners.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the info dialog, restored after rotation and reset to 0 for new details.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched; saved in the bundle so that a recreated activity shows
	 * the progress dialog again and restarts the lookup.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata lookup, cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	Cancellable loadTask;
	/**
	 * Marked volatile so a write from another thread is seen here; a live stream whose url equals
	 * this value skips the network lookup and shows empty stats instead.
	 */
	volatile String lastBadHtml;

	/**
	 * Sets the default state and builds the service connections and runnables up front, so they
	 * already exist when onCreate, onStart and playTrack use them.
	 */
	public Radio72911() {
		super();

		accentColor = -1;
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
		playerType = PlayerType.STREAM;
		toast = null;
		toolbarColor = 0xdfffffff;
		activeColor = toolbarColor;

		playerBound = false;
		bindRequested = false;
		ringtoneAllowed = false;
		notificationAllowed = false;
		alarmAllowed = false;
		shareAllowed = false;
		shareEnabled = false;
		timeVisible = false;
		lastRotation = -1;

		// Reconciles the activity's playlist with the one the player service already holds as soon
		// as the bind completes.
		playerConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				ServiceBinder binder = (ServiceBinder)service;
				// The checks below allow for the reference handing back null instead of a service.
				audioService = (AudioService)binder.serviceRef.get();
				playerBound = true;
				// Runs before the playlist reconciliation so the title, time and buttons reflect
				// the service right away.
				updateProgress();

				if (audioService != null) {
					// Restarts the blinking time label when the service is paused on this
					// playlist; onStop stops it, so this pairs with that stop.
					if (isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}

				if (playlist != null) {
					if (audioService != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						// A service with no playlist, or an empty one, takes ours, with autoplay
						// off so it does not start playing by itself.
						if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
						}
						else {
							// For the same playlist the activity adopts the service's object, so
							// index and state are shared, and re-points the adapter at it.
							if (playlist.isSameAs(servicePlaylist)) {
								playlist = servicePlaylist;
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
								if (adapter != null) {
									adapter.setPlaylist(servicePlaylist);
								}
							}
						}
						// A refresh that was waiting for the service now plays the first track.
						if (refreshPending) {
							playTrack(0);
							refreshPending = false;
						}
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the flag is cleared; audioService keeps its last value.
				playerBound = false;
			}
		};

		cacheConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				ServiceBinder binder = (ServiceBinder)service;
				cacheService = (AudioCacheService)binder.serviceRef.get();
				cacheBound = true;
				// Each activity uses its own cache file name, so the cache service switches to
				// this station's records on every bind.
				cacheService.switchCache("Radio72911_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				// The helper belongs to the connected cache, so it is dropped with it.
				cacheHelper = null;
			}
		};

		// Each run flips the time label between VISIBLE and INVISIBLE; for example with
		// timeVisible false the label goes invisible and the flag becomes true, so the next run
		// shows it again.
		blinker = new RepeatingTask(new Runnable() {
			@Override
			public void run() {
				if (timeCurrentView != null) {
					if (timeVisible) {
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					else {
						timeCurrentView.setVisibility(View.INVISIBLE);
					}
					timeVisible = !timeVisible;
				}
			}
		});

		// Refreshes the seek bar and time label from the service position and re-posts itself
		// after 1000 ms while the service is playing, so the display ticks once a second until
		// playback stops.
		progressUpdater = new Runnable() {
			@Override
			public void run() {
				if (audioService != null) {
					int progress;
					if (seekBar != null) {
						progress = audioService.getPosition();
						// A position of -1 means the service has none, so the label shows "0:00"
						// instead of a formatted time.
						if (progress != -1) {
							seekBar.setProgress(progress);
							String timeString = TimeFormatter.format(progress);
							setTimeText(timeString);
						}
						else {
							seekBar.setProgress(progress);
							setTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000);
						}
					}
					else {
						progress = audioService.getPosition();
						if (progress != -1) {
							String timeString = TimeFormatter.format(progress);
							setTimeText(timeString);
						}
						else {
							setTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							timeCurrentView.postDelayed(progressUpdater, 1000);
						}
					}
				}
			}
		};
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, so the
	 * RecyclerView keeps a single adapter across playlist replacements.
	 */
	private void updateAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio72911);
				recyclerView.setAdapter(adapter);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				// Restores the row stored by savePreferences; 0, the top, when nothing was saved.
				int rowIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(rowIndex);
				}
			}

			if (refreshPending && (playlist != null) && (audioService != null)) {
				boolean matches = playlist.isSameAs(audioService.getPlaylist());
				// Playback starts at track 0 only if the service is stopped, or paused on a
				// different playlist; a service paused on this same playlist is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// The mode saved by setPlaylistMode comes first; playlist and service are fallbacks.
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app217465.AudioActivity", Context.MODE_PRIVATE);
		String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
		// Enum valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
		// constant; a missing key leaves mode null and the fallbacks apply.
		Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				// With neither a playlist nor a service the list plays in order.
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Writes the mode into both the activity's and the service's playlist objects, which can be
	 * the same object, then persists it under PLAYLIST_MODE so getPlaylistMode returns it first
	 * next time.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String statusText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app217465.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a getPlaylistMode call straight after reads the
				// new value.
				editor.commit();
			}
		}
		// Menu callers pass null and get no toast; the shuffle indicator passes a message.
		if ((statusText != null) && (statusText.length() > 0)) {
			showToast(statusText);
		}
	}

	/**
	 * The service is updated through its setter and the activity's playlist directly; the mode is
	 * persisted under REPEAT_MODE in the same shared file as the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app217465.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((statusText != null) && (statusText.length() > 0)) {
			showToast(statusText);
		}
	}

	private void setTitleText(String text) {
		statusText = text;
		// Looked up lazily because onStop and playTrack null the cached view.
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * A colour of -1 means "take the text colour of the toolbar theme"; activeColor is the theme
	 * accent computed from that colour, and the play, pause and stop icons and both labels are
	 * tinted with toolbarColor.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			// A theme attribute that resolves to 0 leaves toolbarColor unchanged.
			if (themeResId != 0) {
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeResId));
			}
		}
		else {
			toolbarColor = color;
		}
		activeColor = toolbarColor;
		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			activeColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeResId), toolbarColor);
		}
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(toolbarColor);
		}
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(toolbarColor);
		}
		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Moves the playlist to the chosen index, takes the item from the adapter and, only when both
	 * an item and a service exist, hands the playlist to the service and asks it to play that
	 * index.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem)adapter.getItem(position);
		}
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio72911.this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev137436.app217465.extra.TRACK_INDEX", position);
			startService(playIntent);
			// updateProgress only sets the title when this view is null, so clearing it makes the
			// next update show the new track's text.
			trackTitleView = null;
			// The play intent doubles as the bind intent when the activity is not bound yet; the
			// connection callback then refreshes the display.
			if (!playerBound) {
				bindRequested = true;
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
			}
			else {
				updateProgress();
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button only shows when playback is on and the service holds this playlist; for
		// example playing another playlist still shows the play button here.
		if (isPlaying && isPlaylistPlaying()) {
			isPlaying = true;
		}
		else {
			isPlaying = false;
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(ImageButton.GONE);
			}
			else {
				playButton.setVisibility(ImageButton.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(ImageButton.VISIBLE);
			}
			else {
				pauseButton.setVisibility(ImageButton.GONE);
			}
		}
	}

	/**
	 * Stores the first fully visible row, the playlist state and the current index in the
	 * activity's own preferences, separate from the shared modes file.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int rowIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 comes back when no row is fully visible, so the top row is stored instead.
			if (rowIndex == -1) {
				rowIndex = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", rowIndex);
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
	 * True when the service holds this playlist, whether or not it is actually playing.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean isDifferentFromLastBad(String url) {
		return (url != null) && (!url.equals(lastBadHtml));
	}

	/**
	 * A null or empty url is never reported as cached.
	 */
	private boolean isFileAvailable(String url) {
		return (cacheService != null) && (url != null) && (url.length() > 0) && new File(cacheService.getFilePath(url)).exists();
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the current one instead of adding
	 * another to the queue.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private boolean canWriteSettings() {
		// From API 23 writing system settings needs a separate grant; earlier versions have it
		// from the manifest, so true is returned.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * When the menu item does not exist yet the request is remembered and onCreateOptionsMenu
	 * starts the animation.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Maps the three RingtoneManager types to display names for messages; any other type throws.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				typeName = getString(R.string.ringtone);
			}
			break;
			case RingtoneManager.TYPE_NOTIFICATION: {
				typeName = getString(R.string.notification_sound);
			}
			break;
			case RingtoneManager.TYPE_ALARM: {
				typeName = getString(R.string.alarm_sound);
			}
			break;
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return typeName;
	}

	/**
	 * First step of setting a ring sound once write-settings access is present: it stores the
	 * request, then asks for storage permission if needed, or applies the sound at once and clears
	 * the pending values.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale should be shown the request only goes out after the user confirms;
			// otherwise it goes straight to the system and the answer arrives in
			// onRequestPermissionsResult with the same code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Uses the field rather than the parameter because the listener
								// runs later, after the dialog.
								ActivityCompat.requestPermissions(Radio72911.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
							}
							break;
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								// Negative button and any other answer drop the pending request.
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), confirmListener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			// Request codes 1, 2 and 3 map to ringtone, notification and alarm sound.
			switch (requestCode) {
				case 1: {
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				case 2: {
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				case 3: {
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Stores the request and, after confirmation, opens the system write-settings screen for this
	 * package with request code 50; onActivityResult then resumes the storage step.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev137436.app217465"));
						startActivityForResult(intent, 50);
					}
					break;
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), confirmListener, cancelListener);
	}

	private void showConfirmDialog(String question, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The same listener serves both buttons and tells them apart by the which argument; the
		// cancel listener covers back presses and outside taps.
		AlertDialog dialog = builder.setMessage(question).setPositiveButton(android.R.string.ok, confirmListener).setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener).create();
		dialog.show();
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and the type is allowed, then hands item, folder and type to
	 * SetRingtoneService; each failed check shows its own toast.
	 */
	private void setRingtoneOrSound(int trackIndex, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!isCellularUnavailable() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.mivorio.dev137436.app217465.SetRingtoneService.AUDIO_ITEM", audioItem);
						ringtoneIntent.putExtra("com.mivorio.dev137436.app217465.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.mivorio.dev137436.app217465.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneIntent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns true when there is no telephony manager or it reports any phone type other than
	 * PHONE_TYPE_NONE.
	 */
	private boolean isCellularUnavailable() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Updates the title, time and buttons only while the service holds this playlist, and
	 * schedules progressUpdater for one second later if it is playing.
	 */
	private void updateProgress() {
		if ((audioService != null) && isPlaylistPlaying()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					// The title is only taken from the service when the cached view is null, which
					// playTrack and onStop arrange.
					setTitleText(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					String timeString = TimeFormatter.format(position);
					setTimeText(timeString);
				}
				else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying() && (timeCurrentView != null)) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Hands a newly loaded playlist to the service, carrying over the service's current item when
	 * the service is on a different copy of the same playlist.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches((Object)playlist)) {
					// Only merge changes to the current item if the playlists have the same signature.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						// A service playlist that is neither the activity's list nor the same
						// identity as the new one is left untouched and the new list is not handed
						// over.
						return;
					}

					// If the service's current index does not point at its current item, look that item up in the new playlist.
					int currentIndex = servicePlaylist.getCurrentIndex();
					// When the service's index is -1 or no longer points at its current item, the
					// item is searched in the new list, first by item and then by url; for example
					// a current track that moved from row 4 to row 6 gives index 6.
					if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentIndex = newPlaylist.indexOf(audioItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(audioItem.url);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					// An index not valid in the new list, such as -1 from a failed search, leaves
					// its own index unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes the service's playback state so rows show the right status.
				newPlaylist.state = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Builds the share text for one item: the title followed by artist, album and year in brackets
	 * when present, then the url for remote items, all wrapped in R.string.listening_to.
	 */
	private String getNowPlayingText(AudioItem item) {
		String title = "";
		if (item != null) {
			title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					// For example title "Song", artist "A", no album and year "1999" becomes "Song
					// (A, 1999)".
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else {
						if (hasAlbum) {
							title += album;
							if (hasYear) {
								title += ", " + year;
							}
						}
						else if (hasYear) {
							title += year;
						}
					}
					title += ")";
				}
				// A remote item gets its url after a space, so the shared text links the stream.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
			}
			else {
				// With no title the url stands in; with neither the placeholder in listening_to is
				// empty.
				String url = item.url;
				if ((url != null) && (url.length() > 0)) {
					title = item.url;
				}
				else {
					title = "";
				}
			}
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * Routes control clicks: play, pause and stop send intents to the service; previous and next
	 * go through the service while it holds this playlist and otherwise only move this list's own
	 * index and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio72911.this, audioService.getClass());
					// The current index is sent, or 0 when no playlist exists.
					playIntent.putExtra("com.mivorio.dev137436.app217465.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev137436.app217465.extra.PLAYER_TYPE", 3);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio72911.this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (viewId == R.id.prev) {
				if (isPlaylistPlaying()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio72911.this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio72911.this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio72911.this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				String flag = "";
				// Toggles between SEQUENTIAL and SHUFFLE, starting from the mode getPlaylistMode
				// reports.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					flag = getString(R.string.audio_shuffle_is_on);
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, flag);
				}
				else {
					flag = getString(R.string.audio_shuffle_is_off);
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, flag);
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
				// counts as OFF.
				Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					}
					break;
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					}
					break;
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					}
					break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id carries the track index and the group id carries the action. An id of -1 goes to
	 * the superclass. Groups 1 to 4 and 6 are the ones added in onCreateContextMenu. A known
	 * group counts as handled even when its action is not allowed.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;

		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			handled = true;
			switch (item.getGroupId()) {
				case 1: {
					// Write-settings access is checked first; setRingtoneWithPermission then
					// handles storage permission, so both grants are needed before the sound is
					// set.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, trackIndex);
						}
						else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
				}
				break;
				case 2: {
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, trackIndex);
						}
						else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
				}
				break;
				case 3: {
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, trackIndex);
						}
						else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
				}
				break;
				case 4: {
					if (shareAllowed) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								// When the track text comes back empty the colour name of
								// accentColor is shared instead.
								String title = getNowPlayingText(audioItem);
								if (title.length() == 0) {
									title = getString(R.string.listening_to, ThemeColors.getColorName(this, accentColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, title);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
				}
				break;
				case 6: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioItem.type.isLive();
							// Only records the item and shows the progress dialog; the lookup
							// itself starts in onPrepareDialog.
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				}
				break;
				case 11: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						// Groups 11 and 12 download a downloadable, non-live item, with autoplay
						// on for 11 and off for 12, through the bound cache service or, without
						// one, through a download intent.
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.url, false, true);
							}
							else {
								Intent downloadIntent = new Intent("com.mivorio.dev137436.app217465.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("com.mivorio.dev137436.app217465.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
				case 12: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.url, false, false);
							}
							else {
								Intent downloadIntent = new Intent("com.mivorio.dev137436.app217465.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("com.mivorio.dev137436.app217465.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
				break;
				case 13: {
					if ((playlist != null) && (cacheService != null)) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.url);
						}
					}
				}
				break;
				case 14: {
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
				case 15: {
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
				case 16: {
					// Pause and stop from the menu only act while the service holds this playlist
					// and the index is valid.
					boolean ok = (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(trackIndex);
					if (ok) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio72911.this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
				case 17: {
					boolean ok = (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(trackIndex);
					if (ok) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio72911.this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
				case 18: {
					if ((audioService != null) && (playlist != null)) {
						boolean changed = false;
						// For the service's playlist it resets the playback position and clears
						// the cached progress; otherwise only the cached progress is reset, which
						// needs a bound cache service.
						if ((playlist.isSameAs(audioService.getPlaylist())) && playlist.isValidIndex(trackIndex)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							changed = true;
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUrl(trackIndex), 0);
							}
						}
						else if (cacheService != null) {
							cacheService.setProgress(playlist.getUrl(trackIndex), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
				case 19: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (cacheService != null) {
								// Deletes the cached file directly when bound, otherwise through a
								// delete intent to the cache service.
								cacheService.deleteFile(audioItem.url);
							}
							else {
								Intent deleteIntent = new Intent("com.mivorio.dev137436.app217465.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", audioItem.url);
								startService(deleteIntent);
							}
						}
					}
				}
				break;
				default: {
					handled = super.onContextItemSelected(item);
				}
				break;
			}
		}
		else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio72911_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking the
			// stub's id.
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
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
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = ThemeColors.getDefaultColor(this);
		}

		// A saved pendingItem means a track-info lookup was interrupted by recreation.
		boolean restoring = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoring = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		refreshPending = false;

		// While the manager is already loading or expanding no new load is started; a fresh start
		// only recomputes the expandable flag and shows the animation if it is expanding.
		if (Radio72911_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio72911_track_types, R.array.Radio72911_track_files);
				needRefresh = playlistExpandable;
			}

			if (Radio72911_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio72911_track_types, R.array.Radio72911_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				long maxPlaylistAge = 0;
				// Normally a saved playlist up to one day old is accepted (1000 * 60 * 60 * 24 =
				// 86,400,000 ms); while a track-info dialog is being restored 0 is passed instead.
				if (!showingTrackInfo && !restoring) {
					maxPlaylistAge = 1000 * 60 * 60 * 24;
				}
				loadPlaylist(maxPlaylistAge);
			}
			else {
				// A non-expandable playlist is built straight from the four resource arrays, with
				// the same id as refreshPlaylist uses, and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Radio72911/radio_playlist_217465_137436_72911";
				builder = builder.fromResources(this, R.array.Radio72911_track_files, R.array.Radio72911_track_titles,
						R.array.Radio72911_track_descriptions, R.array.Radio72911_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.className = getClass().getName();
				playlist = builder.build();
				updateAdapter();
			}
		}

		// Volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, adLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 uses the theme colour until onToolbarSwatchReady supplies a real one.
		applyToolbarColor(-1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a running lookup so its callback does not work on a destroyed activity.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll row each time the activity leaves the foreground, so updateAdapter can
		// restore it.
		savePreferences();
		retainedForConfigChange = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown; otherwise the key
		// is left out and onCreate reads 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio72911_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayMode(this);

		if (!playerBound && !bindRequested) {
			bindRequested = true;
			Intent playerIntent = new Intent("com.mivorio.dev137436.app217465.audio.action.START", null, this, AudioService.class);
			playerIntent.putExtra("com.mivorio.dev137436.app217465.extra.PLAYER_TYPE", 3);
			bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
		}
		if (playerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app217465.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev137436.app217465.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev137436.app217465.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev137436.app217465.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app217465.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playerReceiver = new AudioServiceReceiver();
			if (playerReceiver != null) {
				registerReceiver(playerReceiver, filter);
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app217465.Radio72911.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev137436.app217465.Radio72911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev137436.app217465.Radio72911.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev137436.app217465.Radio72911.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev137436.app217465.Radio72911.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Updates the display from any service already known; a fresh bind updates again in
		// onServiceConnected.
		updateProgress();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved on stop unless the manager is already saving or expanding it.
		if (playlistExpandable && (!Radio72911_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds even when the bind is only requested, matching the bindService call made in
		// onStart or playTrack.
		if (playerBound || bindRequested) {
			unbindService(playerConnection);
			playerBound = false;
			bindRequested = false;
		}

		if (playerReceiver != null) {
			unregisterReceiver(playerReceiver);
			playerReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so the next update looks them up again.
		trackTitleView = null;
		seekBar = null;

		// onServiceConnected starts it again if the service is still paused on this playlist.
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}

		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Both OK and cancel clear the flag so the dialog is not reshown after
						// recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
			}
			break;
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDlg = new ProgressDialog(this);
				dialog = progressDlg;
				progressDlg.setMessage(getString(R.string.getting_track_info));
				progressDlg.setIndeterminate(true);
				progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the lookup and removes the dialog, so the next
						// showDialog builds a fresh one; with no task running the dialog just
						// closes.
						if (loadTask != null) {
							loadTask.cancel(true);
							loadTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
			}
			break;
			default: {
				dialog = super.onCreateDialog(id);
			}
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView tv;
					tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						// An empty title falls back to R.string.track_has_no_title.
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							tv.setText(trackInfoTitle);
						}
						else {
							tv.setText(getString(R.string.track_has_no_title));
						}
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each section's heading, divider line and text appear only when its text is
					// non-empty; otherwise all three are GONE.
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
					}
					else {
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
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
					}
					else {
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
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
					}
					else {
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
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
					}
					else {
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

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll is applied after the dialog has been laid
								// out.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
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
			}
			break;
			case DIALOG_GETTING_TRACK_INFO: {
				if (pendingItem != null) {
					final AudioItem audioItem = pendingItem;
					// Live streams query stream stats by url unless the url matches lastBadHtml,
					// in which case empty stats are shown at once; assets are read through a file
					// descriptor; anything else is fetched by url.
					if (audioItem.type.isLive()) {
						if (isDifferentFromLastBad(audioItem.url)) {
							MetadataTask.TrackCallback callback = new Radio72911TrackLoadListener(this, audioItem);

							MetadataTask task = new MetadataTask(callback);
							loadTask = task;
							task.execute(audioItem.url);
						}
						else {
							StreamStats streamStats = StreamStats.empty();
							showTrackInfo(audioItem, streamStats);
						}
					}
					else {
						TrackInfoCallback callback = new Radio72911TrackInfoListener(this, audioItem);

						if (audioItem.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(callback);
							loadTask = task;
							try {
								String assetName = audioItem.url;
								String folder = (playlist != null) ? playlist.folder : null;
								// A non-empty playlist folder is prefixed, for example folder
								// "radio" and url "a.mp3" open "radio/a.mp3".
								if ((folder != null) && (!"".equals(folder))) {
									assetName = folder + '/' + assetName;
								}
								AssetFileDescriptor afd = getAssets().openFd(assetName);
								task.execute(afd);
							}
							catch (IOException ex) {
								// When the asset cannot be opened the lookup state is cleared and
								// the info is shown through a posted runnable instead.
								ex.printStackTrace();
								loadTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Radio72911ShowInfoRunnable(this, audioItem));
								}
							}
						}
						else {
							UrlMetadataTask task = new UrlMetadataTask(callback);
							loadTask = task;
							task.execute(audioItem.url);
						}
					}
				}
				else {
					// With no pending item a runnable is posted instead of a lookup.
					if (handler != null) {
						handler.post(new Radio72911ToastRunnable(this));
					}
				}
			}
			break;
		}
	}

	/**
	 * The lookup has delivered, so the task is no longer running.
	 */
	void cancelFileDownload() {
		loadTask = null;
	}

	/**
	 * New track details start the dialog at its top.
	 */
	void removeQuotes() {
		trackInfoScrollY = 0;
	}

	/**
	 * The pending item has been answered.
	 */
	void turnOffBrowsing() {
		pendingItem = null;
	}

	/**
	 * Clears the lookup state at once, then posts the dialog swap to the handler so it runs on the
	 * handler's thread even when called from a background callback.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamStats streamStats) {
		loadTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String newline = System.getProperty("line.separator");
					if ((streamStats != null) && (streamStats != StreamStats.empty())) {
						if (streamStats.getSongTitle().length() > 0) {
							// For example title "Station" and song "X" give "Station", two line
							// separators, then "X".
							trackInfoTitle = audioItem.title + newline + newline + streamStats.getSongTitle();
						}
						else {
							trackInfoTitle = audioItem.title;
						}
						// The stats block lists online status, current and unique listeners, peak,
						// maximum and bitrate, one per line.
						trackInfoShoutcast = (streamStats.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						trackInfoShoutcast += newline + getString(R.string.metadata_current_listeners, streamStats.currentListeners, streamStats.uniqueListeners);
						trackInfoShoutcast += newline + getString(R.string.metadata_peak_listeners, streamStats.peakListeners);
						trackInfoShoutcast += newline + getString(R.string.metadata_max_listeners, streamStats.maxListeners);
						trackInfoShoutcast += newline + getString(R.string.metadata_bitrate, streamStats.bitrate);
					}
					else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are blanked so their sections are hidden; the
					// description comes from the item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastBad(audioItem.url);
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
						setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
					}
				}
				else {
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case 2: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case 3: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is shown as an action with its icon only when sharing is enabled,
		// otherwise it is removed.
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is only kept while refreshing is possible, and a deferred animation
		// request is started now that the item exists.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio72911.this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
			}
			break;
			case R.id.share: {
				String title = "";
				if ((audioService != null) && audioService.hasCurrentTrack()) {
					title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
						title = getString(R.string.listening_to, title);
					}
					else {
						title = "";
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.isRemote()) {
						if (title.length() > 0) {
							title += " ";
						}
						title += audioItem.url;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem audioItem = playlist.getCurrentItem();
					title = getNowPlayingText(audioItem);
				}
				if (title.length() == 0) {
					title = getString(R.string.listening_to, ThemeColors.getColorName(this, accentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(shareIntent);
				handled = true;
			}
			break;
			case R.id.refresh: {
				// Saves the scroll row before the playlist is rebuilt by the manager.
				savePreferences();
				refreshPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
			}
			break;

			// The shuffle cases leave handled false, so the superclass also sees these items.
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			}
			break;
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			}
			break;
			case R.id.repeat_mode_off: {
				// Repeat items only count as handled when a playlist exists.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
			}
			break;
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			}
			break;
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			}
			break;
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;
		}

		return (handled) || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio72911_activity_title);
	}

	@Override
	protected void onToolbarSwatchReady(int titleColor, int accentColor) {
		if (titleColor != -1) {
			toolbarSwatch = titleColor;
			LinearLayout playerControls = (LinearLayout)findViewById(R.id.music_controls);
			if (playerControls != null) {
				playerControls.setBackgroundColor(toolbarSwatch);
			}
		}
		applyToolbarColor(accentColor);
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] parentNamesArray = getResources().getStringArray(R.array.activity_000_classes);
		return parentNamesArray;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as -1 for no position, are ignored.
		if (position >= 0) {
			int trackIndex = position;
			playTrack(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && (playlist.isValidIndex(position))) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed) {
				if (isCellularUnavailable()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private void loadPlaylist(long maxPlaylistAge) {
		// The age limit is passed to the manager, which answers with PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED.
		Intent loadIntent = new Intent("com.mivorio.dev137436.app217465.Radio72911.PlaylistManager.action.LOAD", null, this, Radio72911_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", "Radio72911_playlist.json");
		loadIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
		startService(loadIntent);
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev137436.app217465.Radio72911.PlaylistManager.action.SAVE", null, this, Radio72911_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", "Radio72911_playlist.json");
		// The playlist is published through the manager's static holder before the save intent
		// starts, so it is in place when the service handles the intent.
		Radio72911_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void refreshPlaylist() {
		// Publishes a playlist holding only id and modes, passes the resource ids to the manager
		// to fill it and save it afterwards, and starts the animation that PLAYLIST_EXPANDED or
		// ERROR_EXPANDING stops.
		Intent expandIntent = new Intent("com.mivorio.dev137436.app217465.Radio72911.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio72911_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Radio72911/radio_playlist_217465_137436_72911";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.className = getClass().getName();
		Radio72911_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILES_RES_ID", R.array.Radio72911_track_files);
		expandIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio72911_track_titles);
		expandIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio72911_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio72911_track_types);
		expandIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", "Radio72911_playlist.json");
		expandIntent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause resets it.
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private static String getEventName() {
		// Always returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Reconciles cache records with the playlist in the background and reports whether any record
	 * changed, so onPostExecute only redraws the list when needed.
	 */
	final class CacheStateTask extends AsyncTask<Void, Void, Boolean> {
		Radio72911 radio;

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean changed = false;
			if ((radio.playlist != null) && (radio.cacheService != null)) {
				boolean retainFiles = CacheSettings.isCacheEnabled();
				boolean autodownload = CacheSettings.isDownloadEnabled();
				AudioItem currentAudioItem;
				if (radio.audioService != null) {
					// Only the service's own playlist has a current item; otherwise an empty item
					// is used, which matches no row.
					final boolean isCurrentPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					if (isCurrentPlaylist) {
						currentAudioItem = radio.audioService.getCurrentItem();
					}
					else {
						currentAudioItem = AudioItem.empty();
					}
					int playlistSize = radio.playlist.size();
					for (int i = 0; ((i < playlistSize) && (!isCancelled())); i++) {
						AudioItem audioItem = radio.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.url;
							boolean isSameItem = audioItem.isSameAs(currentAudioItem);
							if (radio.cacheService.hasItem(uri)) {
								CacheItem cacheItem = radio.cacheService.getCacheItem(uri);
								boolean downloaded = cacheItem.downloaded;
								// A downloaded flag is cleared unless caching is enabled and the
								// file still exists.
								if (downloaded && !(retainFiles && radio.isFileAvailable(uri))) {
									radio.cacheService.setDownloaded(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, a queued, downloadable, non-live item
								// starts downloading without autoplay.
								if (autodownload && (state == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
										radio.cacheService.startDownload(audioItem.url, false, false);
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && !(isCurrentPlaylist && isSameItem)) {
									radio.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item gets STREAMING or PLAYING while the service plays,
							// or PAUSED while it is paused.
							if (isCurrentPlaylist && isSameItem) {
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										radio.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										radio.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (radio.audioService.isPaused()) {
									radio.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a service only the downloaded flags are checked.
					int playlistSize = radio.playlist.size();
					for (int i = 0; ((i < playlistSize) && (!isCancelled())); i++) {
						AudioItem audioItem = radio.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.url;
							if (radio.cacheService.hasItem(uri)) {
								CacheItem cacheItem = radio.cacheService.getCacheItem(uri);
								boolean downloaded = cacheItem.downloaded;
								if (downloaded && !(retainFiles && radio.isFileAvailable(uri))) {
									radio.cacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// A cancelled task or one with no changes leaves the list as it is.
			if (!isCancelled() && changed && (radio.recyclerView != null)) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app217465.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev137436.app217465.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Reacts to the playlist manager's results: a loaded or expanded playlist replaces the
		 * current one, a failed load starts an expansion, and an expansion error stops the
		 * animation.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app217465.Radio72911.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: the service takes the new list if it
				// has none or holds the old one.
				boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio72911_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Every load keeps the previous repeat mode and takes shuffle from getPlaylistMode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					updateAdapter();
					// The loaded list is saved again, so the file matches the synced copy.
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateProgress();
					if ((audioService != null) && isPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev137436.app217465.Radio72911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is rebuilt from resources.
				refreshPlaylist();
			}
			else if ("com.mivorio.dev137436.app217465.Radio72911.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio72911_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					updateAdapter();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The animation stops even when no playlist was delivered.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev137436.app217465.Radio72911.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev137436.app217465.Radio72911.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws if the status text is not a PlaylistStatus name; only
					// ERROR_EXPANDING has an effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
						}
						break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts are ignored unless the service holds this playlist, so another playlist's
		 * playback does not change this screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isPlaying = isPlaylistPlaying();
			if (isPlaying) {
				if ("com.mivorio.dev137436.app217465.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.STATE");
					intent.getIntExtra("com.mivorio.dev137436.app217465.extra.PLAYER_TYPE", 0);
					// The state extra must name a PlaybackState constant, or valueOf throws.
					switch (AudioService.PlaybackState.valueOf(state)) {
						// Playing starts the progress updates and shows pause, with the time label
						// steady.
						case Playing: {
							updateProgress();
							updatePlayPauseButtons(true);
							if (blinker != null) {
								if (timeCurrentView != null) {
									blinker.stop();
									timeCurrentView.setVisibility(View.VISIBLE);
								}
							}
						}
						break;
						// Paused shows play and blinks the time label.
						case Paused: {
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
						}
						break;
						// Stopped resets the seek bar and time and clears the title unless it
						// already shows no_track.
						case Stopped: {
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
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
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									setTitleText("");
								}
							}
						}
						break;
						// Preparing shows the service's now-playing text and a zeroed time, with
						// the pause button visible.
						case Preparing: {
							if (audioService != null) {
								setTitleText(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinker != null) {
								if (timeCurrentView != null) {
									blinker.stop();
									timeCurrentView.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
						}
						break;
						default:
							break;
					}
					// Rows are redrawn after every state change so their status follows the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev137436.app217465.broadcast.POSITION_CHANGED".equals(action)) {
					// The position extra defaults to 0 when missing, shown as the formatted time.
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev137436.app217465.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);

						String timeString = TimeFormatter.format(position);
						setTimeText(timeString);
					}
					else {
						int position = intent.getIntExtra("com.mivorio.dev137436.app217465.extra.SEEK_POSITION", 0);
						String timeString = TimeFormatter.format(position);
						setTimeText(timeString);
					}
				}
				else if ("com.mivorio.dev137436.app217465.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.NOW_PLAYING_TEXT");
					String title = "";
					// While the service is stopped new text only replaces a no_track title; for
					// example a stopped player showing "" keeps "", while one showing no_track
					// gets the new text; empty text becomes no_track.
					if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
						title = nowPlaying;
						if ((audioService != null) &&
								(audioService.getState() == AudioService.PlaybackState.Stopped)) {
							if (statusText != null) {
								if (statusText.equals(getString(R.string.no_track))) {
									title = nowPlaying;
								}
								else {
									title = "";
								}
							}
						}
					}
					else {
						title = getString(R.string.no_track);
					}
					setTitleText(title);
				}
				else if ("com.mivorio.dev137436.app217465.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.mivorio.dev137436.app217465.broadcast.ERROR".equals(action)) {
					// An error message replaces the title; a missing message leaves it.
					String message = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.ERROR_MESSAGE");
					if (message != null) {
						setTitleText(message);
					}
				}
			}
		}
	}
}
