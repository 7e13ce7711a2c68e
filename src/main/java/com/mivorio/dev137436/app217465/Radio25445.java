/*
 * An activity that lists a radio playlist, sends play, pause, stop, previous and next requests to
 * a bound audio service, and mirrors that service's broadcasts in the title text, elapsed time,
 * seek bar, play/pause buttons and row indicators. onStart binds the service and registers three
 * broadcast receivers, and onStop saves the playlist, cancels background work, unbinds and
 * unregisters them, so UI updates happen only between those two calls. The playlist is either
 * built at once from resource arrays or, when expandable, loaded and expanded by a separate
 * playlist manager service whose broadcasts replace the shown list and pass it to the audio
 * service. Most UI updates run only when the service is playing this same playlist. Row context
 * menus, keyed by group id with the row position as item id, lead to track info dialogs, sharing,
 * cache actions and setting a track as a ringtone, notification or alarm sound once the
 * write-settings and storage permissions are in place.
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
 * The activity is its own button click listener, row click listener and row context-menu listener,
 * so refreshList passes it to the adapter for all three roles.
 */
public class Radio25445 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// ============================================================
	// Broadcasts
	// ============================================================

	private static String getEventName()
	{
		// Lowercases the literal prefix and appends _event, which gives radio_event.
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * The audio receiver registered in onStart listens for these five actions and ignores them
	 * unless the service is playing this activity's playlist.
	 */
	static final String EVENT_PLAYBACK_CHANGE = "com.mivorio.dev137436.app217465.broadcast.STATE_CHANGED";
	static final String EVENT_NOW_PLAYING_CHANGE = "com.mivorio.dev137436.app217465.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String EVENT_POSITION_CHANGE = "com.mivorio.dev137436.app217465.broadcast.POSITION_CHANGED";
	static final String EVENT_TRACK_CHANGE = "com.mivorio.dev137436.app217465.broadcast.TRACK_CHANGED";
	static final String EVENT_ERROR = "com.mivorio.dev137436.app217465.broadcast.ERROR";

	/**
	 * Extra keys read from the audio broadcasts. The player type key is also sent with the bind
	 * intent in onStart and with the play intent in onClick.
	 */
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev137436.app217465.extra.PLAYER_TYPE";
	private static final String EXTRA_STATE = "com.mivorio.dev137436.app217465.extra.STATE";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev137436.app217465.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app217465.extra.ERROR_MESSAGE";
	private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev137436.app217465.extra.SEEK_POSITION";

	// ============================================================
	// Context menu groups
	// ============================================================

	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * The ringtone, notification and alarm group ids also serve as permission request codes, so
	 * onRequestPermissionsResult switches on these same values to find out which action was
	 * waiting.
	 */
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_FILE_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_TRACK = 11;
	private static final int MENU_GROUP_CACHE_TRACK = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY_TRACK = 14;
	private static final int MENU_GROUP_STREAM_TRACK = 15;
	private static final int MENU_GROUP_PAUSE_TRACK = 16;
	private static final int MENU_GROUP_STOP_TRACK = 17;
	private static final int MENU_GROUP_RESET_TRACK = 18;
	private static final int MENU_GROUP_DELETE_TRACK_CACHE = 19;

	// ============================================================
	// Static state
	// ============================================================

	private static boolean firstRun = true;
	/**
	 * Static, so one navigator is shared by every instance of this activity. It is only used by
	 * isParentReachable.
	 */
	private static MivorioActivity.ActivityNavigator parentHelper = new MivorioActivity.ActivityNavigator();
	
	/**
	 * -1 means not yet resolved. onCreate fills it from ThemeColors only while it is still -1, and
	 * the share fallbacks turn it into a color name.
	 */
	int defaultColor = -1;
	
	// ============================================================
	// Form fields
	// ============================================================

	protected RecyclerView recyclerView;
	/**
	 * Kept so saveListState can read the first fully visible row and refreshList can scroll back
	 * to it.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * The playlist shown in the list. When the service already plays an equal playlist,
	 * onServiceConnected swaps in the service's instance so both sides share one object.
	 */
	private Playlist playlist;

	/**
	 * Service type of audio context menu item that is waiting for external
	 * storage access permission to be granted.
	 */
	private int pendingType = -1;

	/**
	 * The audio context menu item index that is waiting for external
	 * storage access.
	 */
	private int pendingIndex = -1;

	/**
	 * Stays null until the Stopped handler looks it up. onStop clears it, and the progress code
	 * then updates only the time text.
	 */
	private SeekBar seekBar;
	private TextView titleView;
	private TextView timeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * These four flags gate both the context menu entries and their handlers in
	 * onContextItemSelected. Each one starts false.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	/**
	 * Decides whether onCreateOptionsMenu pins the share action to the toolbar or removes it.
	 */
	private boolean shareMenuVisible = false;
	/**
	 * Flipped on every blink tick. Because it starts false, the first tick hides the time and the
	 * next one shows it again.
	 */
	private boolean blinkOn = false;
	private AudioService audioService;
	/**
	 * The three receiver fields are non-null only between onStart and onStop, and null is how the
	 * code tells that a receiver is not registered.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Cancelled and cleared in onStop so a pass over the playlist does not outlive the visible
	 * activity.
	 */
	private CacheRefreshTask cacheTask;
	/**
	 * Overwritten in onStart from PodcastPreferences, so this initial value only holds before the
	 * first start.
	 */
	private PlayerType playerType = PlayerType.STREAM; 
	
	/**
	 * The last text given to setTitleText. It is saved across recreation and compared with the
	 * no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;

	/**
	 * True when the resource arrays describe a playlist the manager must load or expand. It
	 * enables the refresh menu item, the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * When set, track 0 starts as soon as both the list and the service are ready. onCreate resets
	 * it to false.
	 */
	private boolean pendingRefresh;

	private boolean retainingInstance; // set by onRetainCustomNonConfigurationInstance, cleared in onPause

	/**
	 * Null until the menu is built, or when the refresh item was removed. startRefreshAnimation
	 * then falls back to the startProgress flag.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Means a refresh animation was asked for before the menu item existed. onCreateOptionsMenu
	 * honours it, and it is kept across recreation.
	 */
	private boolean startProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable
	 * playlists.
	 */
	private boolean needRefresh;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheHelper dialogHelper;

	// ============================================================
	// Handler stuff
	// ============================================================

	private final Handler handler = new Handler();

	// Blinks the elapsed time while playback is paused.
	private RepeatingTask blinkTimer = new RepeatingTask(new Runnable()
	{
		public void run()
		{
			blinkTimeText();
		}
	});
	
	// ============================================================
	// Carry-over state on rotation
	// ============================================================

	private int toolbarColor;
	/**
	 * Tint for the control glyphs and text until applyThemeColor resolves it from the toolbar
	 * theme or the swatch.
	 */
	private int textColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int rotation = -1;

	// Last stream HTML that failed to give track info, so it isn't requested again.
	volatile String lastBadHtml;

	// ============================================================
	// Broadcast helpers
	// ============================================================

	/**
	 * Generate a Now Playing string for a given AudioItem.
	 *
	 * @param item The AudioItem to generate a string for, which may be null.
	 * @return The Now Playing string.
	 */
	private String describeItem(AudioItem item)
	{
		// Builds "title (artist, album, year)" from only the non-empty parts. For example, title
		// Song, no artist, album Live and year 1999 gives "Song (Live, 1999)". A remote item also
		// gets its url appended after a space.
		String playingText = "";
		String title = "";
		String artist = "";
		String album = "";
		String year = "";

		if(item != null)
		{
			title = item.title;
			// An untitled item shows its bare url, with no bracketed details and no remote suffix.
			// An item with neither a title nor a url leaves the text empty.
			if(title == null || title.length() == 0)
			{

				if(item.url != null && item.url.length() > 0)
				{
					playingText = item.url;
				}
			}
			else
			{
				artist = item.artist;
				album = item.album;
				year = item.year;

				boolean addArtist = (artist != null && artist.length() > 0);
				boolean addAlbum = (album != null && album.length() > 0);
				boolean addYear = (year != null && year.length() > 0);

				playingText = title;
				// The bracket opens only when at least one detail exists, so a lone title never
				// ends up with "()" after it.
				boolean openParen = addArtist || addAlbum || addYear;
				if(openParen)
				{
					playingText += " (";
				}

				if(addArtist)
				{
					playingText += artist;
					if(addAlbum)
					{
						playingText += ", "+album;
					}
					if(addYear)
					{
						playingText += ", "+year;
					}
				}
				else if(addAlbum)
				{
					playingText += album;
					if(addYear)
					{
						playingText += ", "+year;
					}
				}
				else if(addYear)
				{
					playingText += year;
				}

				if(openParen)
				{
					playingText += ")";
				}

				if(item.isRemote())
				{
					if(playingText.length() > 0)
					{
						playingText += " ";
					}
					playingText += item.url;
				}
			}
		}

		// The composed text, even when empty, is substituted into the listening_to format resource
		// before it is returned.
		playingText = getString(R.string.listening_to, playingText);
		return playingText;
	}
	
	/**
	 * The text is stored in statusText before the view lookup, so it is remembered and saved even
	 * while the title view is not inflated.
	 */
	private void setTitleText(String text)
	{
		statusText = text;
		if(titleView == null)
		{
			// The view is looked up lazily and cached. playTrack and onStop null the cache, which
			// forces a fresh lookup on the next call.
			titleView = (TextView) findViewById(R.id.track_title);
		}
		
		if(titleView != null)
		{			
			titleView.setText(text);
		}
	}

	private void setTimeText(String text)
	{
		if(timeView == null)
		{
			// The time view is cached the same way as the title view, but nothing here ever resets
			// it.
			timeView = (TextView) findViewById(R.id.time_current);
		}

		if(timeView != null)
		{
			timeView.setText(text);
		}
	}


	// ============================================================
	// AudioService connection
	// ============================================================

	private boolean serviceBound = false;
	private boolean serviceStarted = false;

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(
				ComponentName name,
				IBinder service)
		{
			// The binder exposes the service through serviceRef. audioService may still be null
			// after this, and the checks below allow for that.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();

			serviceBound = true;
			
			// Refreshing first makes the buttons and time match the service's current state before
			// the playlist handover below.
			updatePlaybackUi();
			// onStop stops the blink, so it is restarted here when a rebind finds this playlist
			// paused.
			if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if(blinkTimer != null)
				{
					blinkTimer.start();
				}
			}
				
			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// When both playlists are the same, the activity adopts the service's instance
					// so the list shows the service's current index and state. Player type 3 is
					// the one this activity uses when binding in onStart.
					if(playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist; // Reuse the existing playlist
						audioService.playerType = 3;
						// Auto-play is turned off each time this activity hands over or reclaims
						// the playlist.
						audioService.setAutoPlay(false);
						
						PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if(listAdapter != null)
						{
							listAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// Service doesn't have a playlist or it is empty.
					audioService.setPlaylist(playlist);
					// Both branches end with the same player type and auto-play setting, so the
					// service behaves the same whichever playlist it kept.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				
				// A start that was deferred until the service connected happens here, beginning at
				// track 0. The flag is cleared afterwards so it runs only once.
				if(pendingRefresh)
				{
					playTrack(0);
					pendingRefresh = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared. audioService keeps its reference until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};

	// ============================================================
	// AudioCacheService connection
	// ============================================================

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(
				ComponentName name,
				IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// Points the cache service at this activity's own cache file, so its records stay
			// separate from other screens.
			cacheService.switchCache("Radio25445_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			dialogHelper = null;
		}
	};

	private Runnable progressRunnable = new Runnable()
	{
		public void run()
		{
			// Polls the position once a second and reposts itself only while the service is
			// playing, so polling ends by itself after a pause or stop. A position of -1 shows as
			// 0:00.
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int pos = audioService.getPosition();
					if(pos != -1)
					{
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					
					if(audioService.isPlaying())
					{
						// The repost goes through whichever view exists, either the seek bar or
						// the time view, so the loop runs on that view's message queue.
						seekBar.postDelayed(progressRunnable, 1000);
					}					
				}
				else
				{
					int pos = audioService.getPosition();
					if(pos != -1)
					{
						setTimeText(TimeFormatter.format(pos));
					}
					else
					{
						setTimeText("0:00");
					}
	
					if(audioService.isPlaying())
					{
						timeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	// ============================================================

	private void blinkTimeText()
	{		
		// Each tick toggles the time view between visible and invisible. Callers that stop the
		// timer also force the view back to visible so it is never left hidden.
		if(timeView != null)
		{
			if(blinkOn)
			{
				timeView.setVisibility(View.VISIBLE);
			}
			else
			{
				timeView.setVisibility(View.INVISIBLE);
			}
			
			blinkOn = !blinkOn;			
		}
	}

	/**
	 * Returns the mode passed into new playlists and into the shuffle toggle. The mode saved by
	 * setPlaylistMode comes first; the playlist's and the service's modes are only used without it.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app217465.AudioActivity", Context.MODE_PRIVATE);
		String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
		// Reads the mode name stored by setPlaylistMode through name(). valueOf throws
		// IllegalArgumentException if the stored text is not a ShuffleMode constant.
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		// Fallback order when nothing is saved: the shown playlist, then the service, then
		// SEQUENTIAL.
		if(mode == null)
		{
			if(playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if(audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Receives broadcasts from the cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(
				Context context,
				Intent intent)
		{
			// NOP
		}
	}

	/**
	 * Handles updates of the activity controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(
				Context context,
				Intent intent)
		{
			// The action decides which UI piece is updated. A broadcast meant for another playlist
			// changes nothing here.
			String action = intent.getAction();

			// All of our cases only update if we're playing from the local playlist.
			if(isPlayingThisPlaylist())
			{
				if(EVENT_PLAYBACK_CHANGE.equals(action))
				{
					String stateName = intent.getStringExtra(EXTRA_STATE);
					intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
					// The state extra must name a PlaybackState constant. If it is missing,
					// valueOf is passed null and throws.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

					switch(state)
					{
						// A new track is being prepared, so blinking stops and the seek bar and
						// time go back to zero before playback begins.
						case Preparing:
						{
							if(audioService != null)
							{
								setTitleText(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);

							if(blinkTimer != null)
							{
								if(timeView != null)
								{
									blinkTimer.stop();
									timeView.setVisibility(View.VISIBLE);
								}
							}

							if(seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setTimeText("0:00");
						}
						break;

						case Playing:
						{
							// updatePlaybackUi posts the once-a-second progress poll again,
							// because that poll stops whenever playback is not running.
							updatePlaybackUi();
							updatePlayPauseButtons(true);

							if(blinkTimer != null)
							{
								if(timeView != null)
								{
									blinkTimer.stop();
									timeView.setVisibility(View.VISIBLE);
								}
							}
						}
						break;

						// The progress poll has already stopped itself, so only the blink is
						// started to show the paused time.
						case Paused:
						{
							updatePlayPauseButtons(false);
							
							if(blinkTimer != null)
							{
								blinkTimer.start();
							}
						}
						break;
						
						case Stopped:
						{
							if(seekBar == null)
							{
								// The seek bar is looked up here because onStop cleared it and
								// other paths never fetch it.
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}

							if(seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setTimeText("0:00");

							updatePlayPauseButtons(false);

							if(blinkTimer != null)
							{
								if(timeView != null)
								{
									blinkTimer.stop();
									timeView.setVisibility(View.VISIBLE);
								}
							}
							
							// A stop clears the title, unless the title already shows the no_track
							// text.
							if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTitleText("");
							}
						}
						break;

						default:
							break;
					}
					
					// Every state change redraws all rows, so each row's play/stop indicator
					// follows the new state.
					RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if(listAdapter != null)
					{
						listAdapter.notifyDataSetChanged(); // Update play/stop indicators
					}
				}
				else if(EVENT_POSITION_CHANGE.equals(action))
				{
					if(seekBar != null)
					{
						// The position comes from the broadcast, not from the service, so this
						// works even before the service connection is made.
						int pos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else
					{
						int pos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
						setTimeText(TimeFormatter.format(pos));
					}					
				}
				else if(EVENT_NOW_PLAYING_CHANGE.equals(action))
				{
					String playingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
					// An empty now-playing text is replaced by the no_track string so the title
					// never goes blank because of this event.
					if(playingText == null || playingText.length() == 0)
					{
						playingText = getString(R.string.no_track);
					}
					else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						// Stopped - leave the current message up
						playingText = "";
					}

					setTitleText(playingText);
				}
				else if(EVENT_TRACK_CHANGE.equals(action))
				{

				}
				else if(EVENT_ERROR.equals(action))
				{
					// Error broadcasts without a message leave the title unchanged.
					String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if(errorMessage != null)
					{
						setTitleText(errorMessage);
					}
				}
			}
		}
	}

	// ============================================================
	// Cache view stuff
	// ============================================================

	private boolean hasCachedFile(String uri)
	{
		// True only when the cache service is bound, the uri is non-empty and a file exists at the
		// path the service gives for that uri.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}
	
    /**
     * Background pass over the playlist that matches the cache service's records against the files
     * on disk and against what the audio service is doing, then asks the list to redraw if any
     * record changed. Without a cache service or a playlist it changes nothing and returns false.
     * A cancel from onStop is checked on every pass of the loop, and a cancelled task skips the
     * redraw.
     */
    final class CacheRefreshTask extends AsyncTask 
    {
        /**
         * Every field the task reads is reached through this activity reference.
         */
        Radio25445 activity;

        @Override 
        protected final Object doInBackground(Object[] objects) 
        {
            // Set whenever a cache record is rewritten. onPostExecute receives it to decide
            // whether to redraw the list.
            boolean modified = false;
            
            if(activity.playlist != null && activity.cacheService != null)
            {
                boolean allowCache = CacheSettings.isCacheEnabled();
                boolean allowQueue = CacheSettings.isDownloadEnabled();

                if(activity.audioService  != null)
                {
                    // playing is true only when the service plays this same list. Otherwise
                    // current is AudioItem.empty() rather than the service's item.
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop stops early once the task is cancelled, which onStop does.
                    for(int index = 0; index < count && !this.isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if(item != null)
                        {
                            String uri = item.url;
                            boolean isCurrent = item.isSameAs(current);

                            if(activity.cacheService.hasItem(uri))
                            {
                                CacheItem ci = activity.cacheService.getCacheItem(uri);
                                
                                // A downloaded item whose file is gone is no longer downloaded.
                                if(ci.downloaded && !(allowCache && activity.hasCachedFile(uri)))
                                {
                                    // Clears the downloaded mark when the file is gone or caching
                                    // is disabled, so the row no longer claims a local copy.
                                    activity.cacheService.setDownloaded(uri, false);
                                    modified = true;
                                }
                                
                                CacheItem.CacheState state = ci.state;

                                // Queued items start downloading again only when downloads are
                                // enabled and the item is downloadable and not a live stream.
                                if(allowQueue && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if(item.isDownloadable() && !item.type.isLive())
                                    {
                                        activity.cacheService.startDownload(item.url, false, false);
                                    }
                                }
                                else if(
                                    (state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING))
                                {
                                    // A PLAYING or STREAMING mark on any row other than the
                                    // service's current track is stale, so it is reset to STOPPED.
                                    if(!playing || !isCurrent)
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            
                            // The current row mirrors the service as STREAMING, PLAYING or PAUSED.
                            // modified is set each time this runs, so the list redraws after every
                            // pass while this playlist is playing or paused.
                            if(playing && isCurrent)
                            {
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                }
                                else if(activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else // no service
                {
                    // Without the audio service only the downloaded-file check is made, because
                    // there is no playback state to mirror.
                    int count = activity.playlist.size();
                    for(int index = 0; index < count && !this.isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if(item != null)
                        {
                            String uri = item.url;
                            
                            if(activity.cacheService.hasItem(uri) && activity.cacheService.getCacheItem(uri).downloaded && !(allowCache && activity.hasCachedFile(uri)))
                            {
                                activity.cacheService.setDownloaded(uri, false);
                                modified = true;
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null)
            {
                AudioCacheService cs = activity.cacheService;
            }

            return modified;
        }

        @Override 
        protected final void onCancelled() 
        {
        }

        @Override 
        protected final void onPostExecute(Object result) 
        {
            // The result is the Boolean returned by doInBackground and is unboxed in the condition
            // below.
            Boolean modified = (Boolean)result;

            if(!isCancelled() && modified && activity.recyclerView != null)
            {
                RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
                if(listAdapter != null)
                {
                    listAdapter.notifyDataSetChanged(); // Update play/stop indicators
                }
            }
        }
    }

	// ============================================================
	// Set Ringtone Service connection
	// ============================================================

	/**
	 * Receives broadcasts from the set-ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(
				Context context,
				Intent intent)
		{
			String action = intent.getAction();

			if("com.mivorio.dev137436.app217465.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.mivorio.dev137436.app217465.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	// ============================================================
	// Playlist Manager Service connection
	// ============================================================

	/**
	 * Hands a newly loaded or expanded playlist to the audio service, carrying over
	 * the current track and playback state when the service plays a matching playlist.
	 */
	private void mergeServiceState(Playlist newPlaylist)
	{
		// Carries the service's position and state over to a playlist that has just been loaded or
		// expanded, and then hands that playlist to the service. It does nothing when either the
		// service or the new list is missing.
		if(audioService != null && newPlaylist != null)
		{
			Playlist remotePlaylist = audioService.getPlaylist();
			if(remotePlaylist != null)
			{
				Playlist.prepare();

				// If the service's list matches the one shown now, the index search is skipped and
				// only the state is copied. If it differs from both the shown list and the new
				// one, the method returns without replacing the service's playlist.
				if(!remotePlaylist.matches(playlist))
				{
					if(!remotePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// The service's own index is kept only if it still points at the service's
					// current item. Otherwise the item is looked up in the new list, first as an
					// item and then by its url, and -1 remains when neither is found.
					int current = remotePlaylist.getCurrentIndex();
					if(current == -1 || !AudioItem.areSame(remotePlaylist.getItem(current), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if(item != null)
						{
							current = newPlaylist.indexOf(item);
							if(current == -1)
							{
								current = newPlaylist.indexOf(item.url);
							}
						}
						else
						{
							current = -1;
						}
					}

					// A -1 or an out-of-range index leaves the new list's current index as it is.
					if(newPlaylist.isValidIndex(current))
					{
						newPlaylist.setCurrentIndex(current);
					}
				}

				// The playback state is copied whenever the service had a playlist, so the list
				// shows the service's state.
				newPlaylist.state = audioService.getState();
			}

			// The service receives the new list even when it had no playlist before.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Handles playlist events posted by the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(
				Context context,
				Intent intent)
		{
			// Only the actions registered in onStart reach this receiver. Each action below
			// replaces the list, starts an expansion, or stops the refresh animation.
			String action = intent.getAction();

			if("com.mivorio.dev137436.app217465.Radio25445.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist is replaced, by comparing the service's list with
				// the old one. It is also true when the service has no playlist at all.
				boolean playing = (audioService != null) && ((audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Radio25445.this.playlist)));

				// Repeat keeps the mode of the list shown before on a new or expanded list.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Shuffle comes from getPlaylistMode, so a saved preference wins over the mode the
				// manager loaded.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist listPlaylist = Radio25445_PlaylistManager.getPlaylist();
				if(listPlaylist != null)
				{
					// The manager's playlist replaces the shown one, and the repeat and shuffle
					// modes captured above are put back on it.
					playlist = listPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeServiceState(playlist);

					// The list is redrawn first, then the manager is asked to save the list that
					// now carries the modes.
					refreshList();
					savePlaylist();

					// When the service was playing the old list, it is handed the new instance so
					// both sides keep sharing one object.
					if(playing)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// Restarts the blink for a paused list, because the replacement above happened
					// while no blink was running.
					if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if(blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if("com.mivorio.dev137436.app217465.Radio25445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved copy could be loaded, so the playlist is rebuilt by expansion from the
				// resource arrays.
				expandPlaylist();
			}
			else if("com.mivorio.dev137436.app217465.Radio25445.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handover as for a loaded list, except the manager saves an expanded list
				// itself, so no save request is sent from here.
				boolean playing = (audioService != null) && ((audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Radio25445.this.playlist)));

				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist listPlaylist = Radio25445_PlaylistManager.getPlaylist();
				if(listPlaylist != null)
				{
					playlist = listPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeServiceState(playlist);

					refreshList();

					if(playing)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner stops whether or not the manager returned a playlist.
				stopRefreshAnimation();
			}
			else if("com.mivorio.dev137436.app217465.Radio25445.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// ...no status needed.
			}
			else if("com.mivorio.dev137436.app217465.Radio25445.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.STATUS");
				if(status != null)
				{
					// The status extra must name a PlaylistStatus constant. Only a failed
					// expansion is handled, by stopping the spinner.
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch(ps)
					{
						case ERROR_EXPANDING:
						{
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

	// ============================================================
	// Playback
	// ============================================================

	/**
	 * Show the playlist in the recycler view and restore the saved scroll position.
	 */
	protected void refreshList()
	{
		// Without the recycler view nothing happens, including the pending start.
		if(recyclerView != null)
		{
			if(recyclerView.getAdapter() == null)
			{
				 // The adapter is created once, with this activity as its click, context-menu and
				 // owner argument. Later calls only swap the playlist in.
				 recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio25445));
			}
			else
			{
				PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
				if(listAdapter != null)
				{
					listAdapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(0);
			if(preferences != null)
			{
				// Scrolls back to the row saved by saveListState, or to the top when nothing is
				// saved.
				int listIndex = preferences.getInt("listIndex", 0);
				if(layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if(pendingRefresh)
			{
				if(playlist != null && audioService != null)
				{
					boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
					// The pending start plays track 0 only if the service is stopped, or is paused
					// on a different list. The flag is cleared once both list and service exist,
					// even when nothing was started.
					if(audioService.isStopped() || (audioService.isPaused() && !playingThis))
					{
						playTrack(0);
					}
					pendingRefresh = false;
				}
			}
		}
	}

	/**
	 * Save the index of the top visible item and the state of the playlist.
	 */
	private void saveListState()
	{
		if(layoutManager != null)
		{
			// -1 means no row is fully visible, for example in an empty list, and it is saved as
			// 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(0);
			if(preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if(playlist != null)
					{
						// The player state name and the current index are saved next to the scroll
						// position in the same preferences.
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit(); // save state
				}
			}
		}
	}

	private void startRefreshAnimation()
	{
		// Without the menu item yet, remember to start once the menu is created.
		if(refreshMenuItem != null)
		{
			// Expanding the refresh item's action view shows the progress view in the toolbar, and
			// the deferred flag is cleared because the request is now fulfilled.
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgress = false;
		}
		else
		{
			startProgress = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if(refreshMenuItem != null)
		{
			// The flag is cleared even without a menu item, so a later onCreateOptionsMenu does
			// not start a spinner for a finished refresh.
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgress = false;
	}
	
	/**
	 * Brings the time text, the title and the play/pause buttons in line with the service. It does
	 * nothing when the service is missing or is playing another list.
	 */
	private void updatePlaybackUi()
	{
		if(audioService != null && isPlayingThisPlaylist())
		{
			if(audioService.hasCurrentTrack())
			{
				// The title is set only when the cached title view is null, which playTrack and
				// onStop arrange on purpose.
				if(titleView == null)
				{
					setTitleText(audioService.getNowPlayingText());				
				}
				
				int pos = audioService.getPosition();
				if(pos != -1)
				{
					setTimeText(TimeFormatter.format(pos));
				}
				else
				{
					setTimeText("0:00");
				}
				
				// Starts the once-a-second progress poll. progressRunnable keeps reposting itself
				// while playback continues.
				if(audioService.isPlaying() && timeView != null)
				{
					timeView.postDelayed(progressRunnable, 1000); // run in 1 second
				}
			}
			else
			{
				setTimeText("0:00");				
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The play state counts only when it belongs to this playlist, so another list playing
		// still shows the play button here.
		isPlaying = isPlaying && isPlayingThisPlaylist();

		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if(playButton != null)
		{
			// Exactly one of the play and pause buttons is visible at any time.
			if(isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if(pauseButton != null)
		{
			if(isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// Uses the playlist's isSameAs check on the service's list, and is false while the service
		// or the playlist is missing.
		boolean result = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
		return result;
	}

	// ============================================================
	// ListView events
	// ============================================================

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if(position >= 0)
		{
			playTrack(position);	
			getEventName();
			this.getActivityTitleForAnalytics();			
		}
	}

	private void playTrack(int position)
	{
		if(playlist != null)
		{
			// The index is set on the shown list before the service receives it, so the play
			// request refers to the right track.
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter. Without an adapter, an item or a service nothing is
		// sent, although the index change above stays.
		AudioItem item = listAdapter != null ? (AudioItem) listAdapter.getItem(position) : null;
		if(item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// The play request carries the row index in TRACK_INDEX and is delivered through
			// startService to the service class.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev137436.app217465.extra.TRACK_INDEX", position);

			startService(intent);
			
			// Release any references to the text views 
			titleView = null;
			
			// When not yet bound, the activity binds with the same intent. serviceStarted is set
			// so onStop unbinds even if the connection never completes.
			if(!serviceBound)
			{
				serviceStarted = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);				
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	@Override
	public final void onCreateContextMenu(
			ContextMenu menu,
			int position)
	{
		// The row position is stored as the item id and the action as the group id, and
		// onContextItemSelected reads both back.
		if(playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);

				// Only rows that hold an item get the track info entry and the item title as
				// header.
				menu.add(MENU_GROUP_FILE_INFO, position, 0, R.string.audio_context_menu_track_info); // 0 - any order
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone type, as reported by hasTelephony.
			if(ringtoneAllowed && hasTelephony())
			{
				menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone); // 0 - any order
			}

			if(notificationAllowed)
			{
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound); // 0 - any order
			}

			if(alarmAllowed)
			{
				menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound); // 0 - any order
			}

			if(shareAllowed)
			{
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share); // 0 - any order
			}
		}
	}

	// ============================================================
	// Utilities
	// ============================================================

	private void setPlaylistMode(Playlist.ShuffleMode mode, String changeText)
	{
		// The mode is written to the shown list, to the service's list and to the preferences.
		// getPlaylistMode reads the preference first, so the saved value decides later lookups.
		if(playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist;
		if(audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app217465.AudioActivity", Context.MODE_PRIVATE);
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}

		}

		// A toast appears only when text is given. The options menu passes null, while the shuffle
		// button passes a message.
		if(changeText != null && changeText.length() > 0)
		{
			showToast(changeText);
		}
	}

	/**
	 * Updates the service and the shown list, then stores the mode name under REPEAT_MODE. Either
	 * object may be missing, and the rest still runs.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String changeText)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if(playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app217465.AudioActivity", Context.MODE_PRIVATE);
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}

		}

		if(changeText != null && changeText.length() > 0)
		{
			showToast(changeText);
		}
	}

	/**
	 * A single Toast is reused, so quick successive messages replace each other instead of piling
	 * up.
	 */
	private Toast toast = null;

	private boolean canWriteSettings()
	{
		boolean result = true;

		// Before Android M there is no runtime write-settings permission, so the result stays
		// true.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			result = android.provider.Settings.System.canWrite(Radio25445.this);
		}

		return result;
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. Only a phone type of
		// PHONE_TYPE_NONE gives false.
		boolean result = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE; 
		return result;
	}
	
	private void showToast(String text)
	{
		if(text != null && text.length() > 0)
		{
			if(Radio25445.this.toast == null)
			{
				Radio25445.this.toast = Toast.makeText(Radio25445.this, "", Toast.LENGTH_SHORT);
			}
			if(Radio25445.this.toast != null)
			{
				Radio25445.this.toast.setText(text);
				Radio25445.this.toast.show();
			}
		}
	}

	private void showConfirmDialog(
			final String promptText,
			final DialogInterface.OnClickListener actionListener,
			final DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons route to actionListener, which tells them apart through the which argument.
		// Dismissing the dialog goes to cancelListener.
		new AlertDialog.Builder(this).setMessage(promptText).setPositiveButton(android.R.string.ok, actionListener).setNegativeButton(android.R.string.cancel, actionListener).setOnCancelListener(cancelListener).create().show();
	}

	private void setItemAsSound(
			final int position,
			final int type)
	{
		// External storage must be mounted. Otherwise a toast naming the sound type is shown, and
		// an unknown type makes getSoundTypeName throw.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				AudioItem item = null;
				if(playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}

				if(item != null)
				{
					// Live streams cannot be set as a sound and are refused with a toast.
					if(item.type.isLive())
					{
						String typeName = getSoundTypeName(type);
						Toast.makeText(Radio25445.this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
					}
					else if(hasTelephony() || type != 1)
					{
						// SetRingtoneService receives the item, the playlist folder and the sound
						// type, and answers through the broadcasts SetRingtoneReceiver listens
						// for.
						Intent serviceIntent = new Intent(Radio25445.this, SetRingtoneService.class);
						serviceIntent.putExtra("com.mivorio.dev137436.app217465.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.mivorio.dev137436.app217465.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.mivorio.dev137436.app217465.SetRingtoneService.RINGTONE_TYPE", type);
						startService(serviceIntent);
					}
					else
					{
						Toast.makeText(Radio25445.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(Radio25445.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Radio25445.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Radio25445.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int type)
	{
		String name;
		// Only 1, 2 and 4 are accepted, the values requestStoragePermission and
		// onRequestPermissionsResult pass in. Any other value throws IllegalArgumentException.
		switch(type)
		{
			case 1:
				name = getString(R.string.ringtone);
				break;
			case 2:
				name = getString(R.string.notification_sound);
				break;
			case 4:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "+type);
		}
		return name;
	}

	private void requestWriteSettingsPermission(
			int type,
			int index)
	{
		// The pending group and row are remembered so onActivityResult can continue with the
		// storage step after the settings screen closes.
		pendingType = type;
		pendingIndex = index;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request), 
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(
							DialogInterface dialog,
							int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
							{
								// Opens the system write-settings screen for this package under
								// request code 50, which onActivityResult handles.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev137436.app217465"));
								startActivityForResult(intent, 50);
								break;
							}

							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				}, 
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(
							DialogInterface dialog)
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				}
				);

	}

	private void requestStoragePermission(
			final int type,
			final int index)
	{
		// The pending pair is recorded before any prompt, because the permission callback reads
		// pendingIndex and not the arguments.
		pendingType = type;
		pendingIndex = index;

		// When the permission is missing, either a rationale dialog or a direct request follows.
		// Either way the request code is the menu group, which onRequestPermissionsResult switches
		// on.
		if(ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
						getString(R.string.file_save_permission_request), 
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(
							DialogInterface dialog,
							int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingType = -1;
								pendingIndex = -1;
							}
							break;

							case DialogInterface.BUTTON_POSITIVE:
							{
								// The request code comes from pendingType, which at this point
								// still holds the type passed in.
								ActivityCompat.requestPermissions(Radio25445.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
							}
							break;

							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				},	new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(
							DialogInterface dialog)
					{
						pendingType = -1;
						pendingIndex = -1;				
					}
				}
				
				);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else
		{
			// With the permission already granted, the menu group is mapped to a sound type and
			// set at once. For example MENU_GROUP_ALARM_SOUND, which is 3, becomes type 4.
			switch(type)
			{
				case MENU_GROUP_RINGTONE:
					setItemAsSound(index, 1);
					break;

				case MENU_GROUP_NOTIFICATION_SOUND:
					setItemAsSound(index, 2);
					break;

				case MENU_GROUP_ALARM_SOUND:
					setItemAsSound(index, 4);
					break;

				default:
					break;
			}

			pendingType = -1;
			pendingIndex = -1;
		}
	}

	private void expandPlaylist()
	{
		// Seeds the manager with a playlist built without tracks that carries only the id and the
		// modes. The resource arrays go as extras, and the manager answers with PLAYLIST_EXPANDED
		// or ERROR.
		Intent intent = new Intent("com.mivorio.dev137436.app217465.Radio25445.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio25445_PlaylistManager.class);

		Playlist.PlaylistBuilder pb =  new Playlist.PlaylistBuilder(this);
		pb.id = "Radio25445/radio_playlist_217465_137436_25445";
		pb.loadMode = Playlist.LoadMode.AUTOMATIC;
		pb.shuffleMode = getPlaylistMode();
		pb.repeatMode = Playlist.RepeatMode.OFF;
		pb.className = getClass().getName();
		
		Radio25445_PlaylistManager.setPlaylist(pb.build());

		intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILES_RES_ID", R.array.Radio25445_track_files);
		intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio25445_track_titles);
		intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio25445_track_descriptions);
		intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio25445_track_types);

		intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", "Radio25445_playlist.json");
		// Asks the manager to save the expanded list itself, which is why the expanded broadcast
		// handler sends no save request.
		intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	private void savePlaylist()
	{
		// The playlist travels through the manager's static setter, so it must be set before the
		// service handles the intent.
		Intent intent = new Intent("com.mivorio.dev137436.app217465.Radio25445.PlaylistManager.action.SAVE", null, this, Radio25445_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", "Radio25445_playlist.json");
		Radio25445_PlaylistManager.setPlaylist(playlist);

		startService(intent);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when no copy younger
	 * than maxAgeMillis exists. The second answer triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev137436.app217465.Radio25445.PlaylistManager.action.LOAD", null, this, Radio25445_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.FILENAME", "Radio25445_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app217465.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * Ids passed to showDialog. onCreateDialog builds each dialog and onPrepareDialog fills it in.
	 */
	protected final static int DIALOG_TRACK_INFO = 2;

	/**
	 * Filled by showTrackInfo, read by onPrepareDialog and saved in onSaveInstanceState so the
	 * dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * Restored into the dialog's scroll view after layout. It is captured in onSaveInstanceState
	 * only while the dialog is showing.
	 */
	int trackInfoScrollY;

	protected final static int DIALOG_PROGRESS = 3;

	/**
	 * The item whose info is being fetched. Non-null means the progress dialog is up, and onCreate
	 * uses it to choose a fresh reload.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running lookup. The progress dialog cancels it, and so does onDestroy.
	 */
	Cancellable infoTask;

	private boolean isNewHtml(String newHtml)
	{
		// A url counts as new unless it equals lastBadHtml. A null url is never new.
		boolean result = (newHtml != null && !newHtml.equals(lastBadHtml));
		return result;
	}

	/**
	 * The lookup has delivered, so the task is no longer running.
	 */
	static void clearTrackInfoTask(Radio25445 radio)
	{
		radio.infoTask = null;
	}

	/**
	 * New track details start the dialog at its top.
	 */
	static void resetTrackInfoScroll(Radio25445 radio)
	{
		radio.trackInfoScrollY = 0;
	}

	/**
	 * The pending item has been answered.
	 */
	static void clearPendingTrackInfoItem(Radio25445 radio)
	{
		radio.pendingInfoItem = null;
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The layout is set through the setContentView override below, so the view lookups that
		// follow can find their views.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio25445_activity_title);
		
		// The controls stub is inflated with radio_controls. An inflated id of -1, View.NO_ID,
		// lets the inflated layout keep its own id.
		ViewStub placeholder = (ViewStub)findViewById(R.id.music_controls);
		if(placeholder != null)
		{
			placeholder.setLayoutResource(R.layout.radio_controls);
			placeholder.setInflatedId(-1);
			View inflated = placeholder.inflate();
			if(inflated == null)
			{
				placeholder.setVisibility(View.GONE);
			}
		}

		// Each control button is found once and wired to onClick. A layout without a button simply
		// skips it.
		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		if(stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if(stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size is declared, so adapter changes never resize the recycler view itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(this.defaultColor == -1)
		{
			this.defaultColor = ThemeColors.getDefaultColor(this);
		}

		boolean showedInfo = false;
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must match the one written in onSaveInstanceState, or the remembered failed
			// url is lost.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup or dialog in progress before recreation counts as shown info, which forces
			// a fresh load below.
			showedInfo = pendingInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                setTitleText(statusText);
            }

			startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingRefresh = false;
		// When the manager is idle, an expandable list is loaded and any other list is built
		// straight from resources. When it is busy, its coming broadcast supplies the list.
		if(!Radio25445_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio25445_track_types,
				R.array.Radio25445_track_files);

			if(playlistExpandable)
			{
				needRefresh = true;

				// Reload at once while track info is being shown, else allow a day-old copy.
				long maxAgeMillis = (!showingTrackInfo && !showedInfo) ? 86400000L : 0L;
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// Build the playlist from the resource arrays.
				Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
				pb.id = "Radio25445/radio_playlist_217465_137436_25445";
				pb = pb.fromResources(this,
					R.array.Radio25445_track_files,
					R.array.Radio25445_track_titles,
					R.array.Radio25445_track_descriptions,
					R.array.Radio25445_track_types);
				pb.loadMode = Playlist.LoadMode.AUTOMATIC;
				pb.shuffleMode = getPlaylistMode();
				pb.repeatMode = Playlist.RepeatMode.OFF;
				pb.className = getClass().getName();
				playlist = pb.build();

				// A list built from resources needs no manager, so it is shown at once.
				refreshList();
			}
		}
		else
		{
			// A restored instance keeps the saved flags. Only a fresh start checks the resource
			// arrays again.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio25445_track_types,
				R.array.Radio25445_track_files);
				needRefresh = playlistExpandable;
			}

			if(Radio25445_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Routes the hardware volume keys to the music stream while this activity has focus.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if(display != null)
		{
			this.rotation = display.getRotation();
		}

		// -1 asks applyThemeColor to take the control tint from the toolbar theme.
		applyThemeColor(-1);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is pinned to the toolbar with a share icon when visible, and removed from
		// the menu otherwise.
		if(shareMenuVisible)
		{			
			MenuItem menuItem = menu.findItem(R.id.share);
			if(menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else // !shareMenuVisible
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable lists. A spinner deferred by
		// startRefreshAnimation starts now that the item exists.
		if(needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgress)
			{
				startRefreshAnimation();
			}
		}
		else
		{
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		switch(item.getItemId())
		{
			case R.id.share:
				String body = "";
				// The service's current track is used even if it belongs to another playlist. Its
				// url is appended only for remote items.
				if(audioService != null && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						body = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null)
					{
						if(currentItem.isRemote())
						{
							if(body.length() > 0)
							{
								body += " ";
							}
							String channel = currentItem.url;
							body += channel;
						}
					}
				}
				else
				{
					// Without a service track, the shown list's current item is described instead,
					// provided it has one.
					if(playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						body = describeItem(currentItem);
					}
				}

				// With nothing to describe, the share text names the default theme color.
				if(body.length() == 0)
				{
					body = getString(R.string.listening_to, ThemeColors.getColorName(this, defaultColor));
				}

				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, body);

				startActivity(intent);
				result = true;
				break;

			case R.id.stop:
			{
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
			}
			break;

			// The scroll position is saved before the list is rebuilt by expansion.
			case R.id.refresh:
			{
				saveListState();
				expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				result = true;
			}
			break;

			// Shuffle changes leave result false, so the superclass also receives the item.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// Repeat changes apply only while a playlist exists, and only then count as handled.
			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			default:
				break;
		}

		// The superclass handles anything this switch did not claim.
		result = result || super.onOptionsItemSelected(item);
		return result;
	}

	/**
	 * The item id carries the row position from onCreateContextMenu; -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = true;

		final int position = item.getItemId();

		if(position != -1)
		{
			switch(item.getGroupId())
			{
				// The item is stored and the progress dialog is shown. onPrepareDialog then starts
				// the lookup that fills the info dialog.
				case MENU_GROUP_FILE_INFO:
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null)
						{
							audioItem.type.isLive();
							pendingInfoItem = audioItem;
							showDialog(DIALOG_PROGRESS);
						}
					}
				}
				break;

				// The write-settings permission is checked first, then storage. The ringtone,
				// notification and alarm branches follow the same chain.
				case MENU_GROUP_RINGTONE:
				{
					if(ringtoneAllowed)
					{
						if(canWriteSettings())
						{
							requestStoragePermission(MENU_GROUP_RINGTONE, position);
						}
						else
						{
							requestWriteSettingsPermission(MENU_GROUP_RINGTONE, position);
						}
					}
				}
				break;

				case MENU_GROUP_NOTIFICATION_SOUND:
				{
					if(notificationAllowed)
					{
						if(canWriteSettings())
						{
							requestStoragePermission(MENU_GROUP_NOTIFICATION_SOUND, position);
						}
						else
						{
							requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, position);
						}
					}
				}
				break;

				case MENU_GROUP_ALARM_SOUND:
				{
					if(alarmAllowed)
					{
						if(canWriteSettings())
						{
							requestStoragePermission(MENU_GROUP_ALARM_SOUND, position);
						}
						else
						{
							requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, position);
						}
					}
				}
				break;

				// Shares describeItem's text for the row, with the theme color name as a fallback
				// when it is empty.
				case MENU_GROUP_SHARE:
				{
					if(shareAllowed)
					{
						Intent intent = null;

						if(playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if(audioItem != null)
							{
								String body = describeItem(audioItem);
								if(body.length() == 0)
								{
									body = getString(R.string.listening_to, ThemeColors.getColorName(this, defaultColor));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, body);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if(intent != null)
						{
							startActivity(intent);
						}
					}
				}
				break;

				// Playing and streaming a row both go through playTrack.
				case MENU_GROUP_PLAY_TRACK:
				{
					playTrack(position);
					getEventName();
					this.getActivityTitleForAnalytics();
				}
				break;

				case MENU_GROUP_STREAM_TRACK:
				{
					playTrack(position);
					getEventName();
					this.getActivityTitleForAnalytics();
				}
				break;

				// A download is started with the third argument true, and the cache action below
				// with false. When the cache service is not bound, the same request goes to it as
				// a service intent with AUTOPLAY set to match.
				case MENU_GROUP_DOWNLOAD_TRACK:
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
						{
							if(cacheService != null)
							{
								cacheService.startDownload(audioItem.url, false, true);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev137436.app217465.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.mivorio.dev137436.app217465.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							this.getActivityTitleForAnalytics();
						}
					}
				}
				break;

				case MENU_GROUP_CACHE_TRACK:
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
						{
							if(cacheService != null)
							{
								cacheService.startDownload(audioItem.url, false, false);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev137436.app217465.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.mivorio.dev137436.app217465.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;

				// Cancelling needs a bound cache service. Without one the request is dropped.
				case MENU_GROUP_CANCEL_DOWNLOAD:
				{
					if(playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null)
						{
							cacheService.cancelDownload(audioItem.url);
						}
					}
				}
				break;

				// Pause and stop act only on the current row of the playlist the service is
				// playing.
				case MENU_GROUP_PAUSE_TRACK:
					if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case MENU_GROUP_STOP_TRACK:
				{
					if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				// On the playing row the service rewinds and the cached progress resets. On any
				// other row only the cached progress resets, which needs the cache service.
				case MENU_GROUP_RESET_TRACK:
				{
					if(audioService != null && playlist != null)
					{
						boolean changed;
						if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPosition();

							if(cacheService != null)
							{
								cacheService.setProgress(playlist.getUrl(position), 0);
							}
							changed = true;
						}
						else if(cacheService != null)
						{
							cacheService.setProgress(playlist.getUrl(position), 0);
							changed = true;
						}
						else
						{
							changed = false;
						}

						if(changed)
						{
							// The rows redraw only when a reset actually took place.
							RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
							if(listAdapter != null)
							{
								listAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Deletes the row's cached file, either directly or through a DELETE intent when
				// the cache service is not bound.
				case MENU_GROUP_DELETE_TRACK_CACHE:
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null)
						{
							if(cacheService != null)
							{
								cacheService.deleteFile(audioItem.url);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev137436.app217465.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", audioItem.url);
								startService(intent);
							}
						}
					}
				}
				break;

				default:
					result = super.onContextItemSelected(item);
					break;
			}
		}
		else
		{
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	protected void setContentView(){
		// Supplies the layout that the base class sets during onCreate.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// After a restart the list is brought up to date with the manager: an expanded list is
		// expanded again, and a saved one is reloaded if under a day old.
		if(playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Radio25445_PlaylistManager.getStatus(this);

			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}


	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved only when the manager is not already saving or expanding it.
		if(playlistExpandable && !Radio25445_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// The blink is restarted by onServiceConnected after onStart binds again.
		if(blinkTimer != null)
		{
			blinkTimer.stop();
			if(timeView != null)
			{
				timeView.setVisibility(View.VISIBLE);
			}
		}

		// serviceStarted also covers a bind that was requested but never connected, so the
		// connection is always released.
		if(serviceBound || serviceStarted)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		
		if(audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;			
		}
		
		if(ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if(playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;			
		}

		// The cached view references are dropped so they are looked up again after the next start.
		titleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The pending item is saved only while a lookup is running. onCreate reads it back to
		// detect that case.
		if(pendingInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured from the live dialog only while it is showing. Otherwise
		// the last stored value is saved.
		if(showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if(view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgress);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();

		// The scroll position is saved each time the activity leaves the foreground.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
			case DIALOG_TRACK_INFO:
				// The info view is inflated once and kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its children.
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				Dialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(
							DialogInterface dialogInterface,
							int i)
						{
							// Closing the dialog by OK or by cancelling clears the flag, so
							// recreation does not reopen it.
							showingTrackInfo = false;
						}
					})
				
					.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(
								DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						})
				
					.create();

				return dialog;

			case DIALOG_PROGRESS:
				final ProgressDialog progDialog = new ProgressDialog(this);
				progDialog.setMessage(getString(R.string.getting_track_info));
				progDialog.setIndeterminate(true);
				progDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(
							DialogInterface dialog)
					{
						// Cancelling stops and clears a running lookup and removes the dialog so a
						// new lookup gets a fresh one.
						if(infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});

				return progDialog;

			default:
				break;
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(
			int id,
			Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
			case DIALOG_TRACK_INFO:

				// Only a dialog marked as showing is filled, and each section below reads one of
				// the saved track info fields.
				if(showingTrackInfo && trackInfoView != null)
				{
					TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
					if(title != null)
					{
						// An empty title is replaced by the track_has_no_title text.
						if(trackInfoTitle == null || trackInfoTitle.length() == 0)
						{
							title.setText(getString(R.string.track_has_no_title));
						}
						else
						{
							title.setText(trackInfoTitle);
						}
					}

					View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
					TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);

					// Artist, album, year, stream stats and description each hide their heading,
					// divider and text together when empty, so no bare heading remains.
					if(trackInfoArtist == null || trackInfoArtist.length() == 0)
					{
						if(artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if(artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if(artist != null)
						{
							artist.setVisibility(View.GONE);
						}
					}
					else
					{
						if(artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if(artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if(artist != null)
						{
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					}

					View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
					View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
					TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);

					if(trackInfoAlbum == null || trackInfoAlbum.length() == 0)
					{
						if(albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if(albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if(album != null)
						{
							album.setVisibility(View.GONE);
						}
					}
					else
					{
						if(albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if(albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if(album != null)
						{
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					}

					View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
					View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
					TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);

					if(trackInfoYear == null || trackInfoYear.length() == 0)
					{
						if(yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if(yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if(year != null)
						{
							year.setVisibility(View.GONE);
						}
					}
					else
					{
						if(yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if(yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if(year != null)
						{
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					}

					View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if(trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
					{
						if(shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if(shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if(shoutcast != null)
						{
							shoutcast.setVisibility(View.GONE);
						}
					}
					else
					{
						if(shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if(shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if(shoutcast != null)
						{
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					}

					View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
					TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);

					if(trackInfoDescription == null || trackInfoDescription.length() == 0)
					{
						if(descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if(descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if(description != null)
						{
							description.setVisibility(View.GONE);
						}
					}
					else
					{
						if(descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if(descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if(description != null)
						{
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);
							
							// Restore the scroll position once the dialog has been laid out
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;
				
			case DIALOG_PROGRESS:
				// A live stream gets a metadata lookup unless its url is the one that failed
				// before, in which case the dialog opens with empty stats. Other items are read
				// from the app's assets or from their url.
				final AudioItem infoItem = pendingInfoItem;
				if(infoItem != null)
				{
					boolean isLive = infoItem.type.isLive();
					if(isLive)
					{
						if(isNewHtml(infoItem.url))
						{
							pendingInfoItem = infoItem;

							MetadataTask.TrackCallback callback = new Radio25445LoadListener(this, infoItem);

							MetadataTask metadataTask = new MetadataTask(callback);
							infoTask = metadataTask;
							// Radio25445LoadListener receives the result. Like the other callbacks
							// here, it is given the activity and the item.
							metadataTask.execute(new String[] { infoItem.url }); 
						}
						else
						{
							showTrackInfo(infoItem, StreamStats.empty());
						}
					}
					else
					{
						pendingInfoItem = infoItem;

						TrackInfoCallback callback = new Radio25445TrackInfoCallback(this, infoItem);

						boolean isAsset = infoItem.isAsset();
						if(isAsset)
						{
							AssetMetadataTask assetTask = new AssetMetadataTask(callback);
							infoTask = assetTask;

							try
							{
								String url = infoItem.url;
								String folder = playlist != null ? playlist.folder : null;
								// The playlist folder prefixes the asset path. For example folder
								// music and url a.mp3 open music/a.mp3.
								if(folder != null && !"".equals(folder))
								{
									url = folder+"/"+url;
								}
								AssetFileDescriptor fd = getAssets().openFd(url);

								assetTask.execute(new AssetFileDescriptor[] { fd }); 
							}
							catch(IOException ioe)
							{
								// When the asset cannot be opened, the lookup state is cleared and
								// Radio25445ShowInfoTask is posted to the handler instead.
								ioe.printStackTrace();
								infoTask = null;
								pendingInfoItem = null;

								if(handler != null)
								{
									handler.post(new Radio25445ShowInfoTask(this, infoItem));
								}
							}
						}
						else
						{
							UrlMetadataTask urlTask = new UrlMetadataTask(callback);
							infoTask = urlTask;
							urlTask.execute(new String[] { infoItem.url }); 
						}
					}
				}
				else
				{
					// No track to show info for.
					if(handler != null)
					{
						// Radio25445ToastTask is posted to the handler, which was created on the
						// activity's thread.
						handler.post(new Radio25445ToastTask(this));
					}
				}
				break;
				
			default:
				break;
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Reads the play mode preference on every start.
		playerType = PodcastPreferences.getPlayMode(this);

		// Player type 3 matches the playerType this activity sets on the service.
		if(!serviceBound && !serviceStarted)
		{
			// Set before binding so onStop unbinds even if the connection never completes. The
			// intent carries player type 3.
			serviceStarted = true; 
			Intent intent = new Intent("com.mivorio.dev137436.app217465.audio.action.START", null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);				
		}
		
		if(audioReceiver == null)
		{
			// Filters for the five audio events. Each receiver is registered only when its field
			// is null, so repeated starts never register twice.
			IntentFilter audioFilter = new IntentFilter(EVENT_PLAYBACK_CHANGE);
			audioFilter.addAction(EVENT_NOW_PLAYING_CHANGE);
			audioFilter.addAction(EVENT_POSITION_CHANGE);
			audioFilter.addAction(EVENT_TRACK_CHANGE);
			audioFilter.addAction(EVENT_ERROR);
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
			{
				registerReceiver(audioReceiver, audioFilter);
			}
		}
		
		if(ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev137436.app217465.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev137436.app217465.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		
		if(playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev137436.app217465.Radio25445.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev137436.app217465.Radio25445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev137436.app217465.Radio25445.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev137436.app217465.Radio25445.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev137436.app217465.Radio25445.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Refreshes the controls straight away. The service connection refreshes them again once
		// it connects.
		updatePlaybackUi();
	}
	
	void showTrackInfo(final AudioItem item, final StreamStats stats)
	{
		// The lookup is over, so the task and pending item are cleared before the dialog work is
		// posted.
		infoTask = null;
		pendingInfoItem = null;

		if(handler != null)
		{
			// Posted through the handler created on the activity's thread, so the dialogs are
			// changed from there whichever thread delivered the result.
			handler.post(new Runnable()
			{
				public void run()
				{
					Radio25445.this.removeDialog(DIALOG_PROGRESS);

					// Stats count as present unless they are the StreamStats.empty() instance
					// itself, which is compared by reference.
					if(stats != null && stats != StreamStats.empty())
					{
						String newline = System.getProperty("line.separator");
						String title;
						if(stats.getSongTitle().length() > 0)
						{
							// A non-empty song title goes under the station title after a blank
							// line. For example item Station and song Tune give "Station", an
							// empty line, then "Tune".
							title = item.title+newline+newline+stats.getSongTitle();
						}
						else
						{
							title = item.title;
						}
						trackInfoTitle = title;
						// Five lines: online or offline status, current and unique listeners, peak
						// listeners, maximum listeners and bitrate.
						trackInfoShoutcast = 
								(stats.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))+newline+
								getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)+newline+
								getString(R.string.metadata_peak_listeners, stats.peakListeners)+newline+
								getString(R.string.metadata_max_listeners, stats.maxListeners)+newline+
								getString(R.string.metadata_bitrate, stats.bitrate);
					}
					else
					{
						String title = item.title;
						trackInfoTitle = title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					// Only the description comes from the item. Artist, album and year are blanked
					// so those sections hide.
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					Radio25445.this.showDialog(DIALOG_TRACK_INFO);
					
					Radio25445.this.isNewHtml(item.url);
				}
			});
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Stops a lookup still running so its result does not reach the destroyed activity.
		if(infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingInfoItem = null;
		
		audioService = null;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		String result = getString(R.string.Radio25445_activity_title);
		return result;
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		String result = "Radio";
		return result;		
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		boolean result = false;
		return result;
	}

	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			int id = view.getId();

			// Play hands the playlist to the service again and starts at its current index, or at
			// 0 when there is no playlist.
			if(id == R.id.play)
			{
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev137436.app217465.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(EXTRA_PLAYER_TYPE, 3);
					startService(intent);
					
					getEventName();
					this.getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.prev)
			{
				// Previous and next go to the service when it is playing this list. Otherwise they
				// only move the local selection and redraw the rows.
				if(isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if(playlist != null)
				{
					playlist.previous();
					
					RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if(listAdapter != null)
					{
						listAdapter.notifyDataSetChanged(); // Update play/stop indicators
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();				
				}
			}
			else if(id == R.id.next)
			{
				if(isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if(playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					
					RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if(listAdapter != null)
					{
						listAdapter.notifyDataSetChanged(); // Update play/stop indicators
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				// Toggles based on the effective mode from getPlaylistMode, which includes the
				// saved preference.
				if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat)
			{
				// Each press moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back
				// to OFF, with a toast for each step. A missing playlist counts as OFF.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				
				switch(repeatMode)
				{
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
	
	@Override
	protected boolean isToolbarEnabled()
	{
		boolean result = true;
		return result;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent activity class names are read from a string array resource.
		String[] result = getResources().getStringArray(R.array.activity_000_classes);
		return result;
	}

	@Override
	protected boolean isParentReachable()
	{
		boolean result = parentHelper.isReachable(this, "material");
		return result;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		boolean result = false;
		return result;
	}

	@Override
	protected void onToolbarSwatchReady(
		int swatchColor, 
		int textColor)
	{
		// A swatch of -1 means there is no swatch, so the controls keep their background and only
		// the tint is applied.
		if(swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if(controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(textColor);			
	}
	
	/**
	 * Tint the player controls; -1 takes the text color from the toolbar theme.
	 */
	private void applyThemeColor(int textColor)
	{
		if(textColor == -1)
		{
			// The toolbar theme supplies the text color only when it resolves. Otherwise the
			// previous textColor stays.
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if(themeResId != 0)
			{
				this.textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeResId));
			}
		}
		else
		{
			this.textColor = textColor;
		}
		
		// The accent falls back to the text color when no toolbar theme is found.
		accentColor = this.textColor;
		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if(themeResId != 0)
		{
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeResId), this.textColor);
		}
		
		// The play, pause and stop glyphs get the text color through SRC_IN, which keeps each
		// glyph's shape. The title and time texts get the same color.
		ImageView glyph = (ImageView) findViewById(R.id.play);
		if(glyph != null)
		{
			glyph.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		glyph = (ImageView) findViewById(R.id.pause);
		if(glyph != null)
		{
			glyph.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}	

		TextView labelText = (TextView) findViewById(R.id.track_title);
		if(labelText != null)
		{
			labelText.setTextColor(this.textColor);
		}
		labelText = (TextView) findViewById(R.id.time_current);
		if(labelText != null)
		{
			labelText.setTextColor(this.textColor);
		}
		
		glyph = (ImageView) findViewById(R.id.stop);
		if(glyph != null)
		{
			glyph.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, 
			String permissions[], 
			int[] grantResults) 
	{
		// The request codes are the menu group ids, and the row comes from pendingIndex. Only a
		// grant in the first result sets the sound.
		switch(requestCode) 
		{
			case MENU_GROUP_RINGTONE:
				if(grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingIndex, 1);
				}
				break;

			case MENU_GROUP_NOTIFICATION_SOUND:
				if(grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingIndex, 2);
				}
				break;

			case MENU_GROUP_ALARM_SOUND:
				if(grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingIndex, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending pair is cleared whatever the outcome, so a later settings result cannot
		// reuse it.
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onActivityResult(
			int requestCode, 
			int resultCode, 
			Intent data)
	{
		switch(requestCode)
		{
			// Code 50 is the write-settings screen. If the permission is now granted and a pending
			// pair exists, the chain continues with the storage check.
			case 50:
				if(canWriteSettings())
				{
					if(pendingType != -1 && pendingIndex != -1)
					{
						requestStoragePermission(pendingType, pendingIndex);
					}
				}
				else
				{
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being kept across a configuration change. onPause clears the
		// mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
}
