package com.mivorio.dev137436.app217465;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the tracks of the playlist it is given. The screens bind it, hand it their playlist and
 * send it the actions its getters return; it answers with the STATE_CHANGED, POSITION_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR broadcasts. Asset tracks are read from the
 * app's assets (playlist folder + "/" + url), sound files and live streams from their url. While
 * a track is loaded, an ongoing notification shows its title.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
    public enum PlaybackState
    {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * Whether the controller holds the audio focus for this service.
     */
    public enum ControllerState
    {
        RELEASED,
        ACQUIRED
    }

    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev137436.app217465.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev137436.app217465.extra.PLAYER_TYPE";
    static final String EXTRA_URL = "com.mivorio.dev137436.app217465.extra.URL";
    static final String EXTRA_STATE = "com.mivorio.dev137436.app217465.extra.STATE";
    static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev137436.app217465.extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.dev137436.app217465.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev137436.app217465.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app217465.extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev137436.app217465.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev137436.app217465.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev137436.app217465.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev137436.app217465.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.mivorio.dev137436.app217465.broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The kind of client that drives the service. The screens set 3 and send the same value as
     * the PLAYER_TYPE extra.
     */
    public int playerType;
    ControllerState controllerState = ControllerState.RELEASED;
    Controller controller;
    PlayerOperations player;
    PlaybackState playbackState = PlaybackState.Stopped;

    private Playlist playlist;
    private AudioItem currentItem;
    private boolean streaming;
    private boolean pausedByUser;
    private String notificationText = "";

    @Override
    public void onCreate()
    {
        super.onCreate();
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setWakeMode(this.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnSeekCompleteListener(this);
        this.player = new PlayerOperations(mediaPlayer, this, this, this);
        this.controller = new AudioFocusController(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, this.getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) this.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy()
    {
        this.player.release();
        this.controller.reset();
        this.stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (this.getPlayAction().equals(action))
            {
                this.play(intent);
            }
            else if (this.getPauseAction().equals(action))
            {
                this.pause(true);
            }
            else if (this.getSkipAction().equals(action))
            {
                this.skip();
            }
            else if (this.getStopAction().equals(action))
            {
                this.stop();
            }
            else if (this.getRewindAction().equals(action))
            {
                this.rewind();
            }
            else if ("com.mivorio.dev137436.app217465.audio.action.URL".equals(action))
            {
                this.playUrl(intent);
            }
            else if ("com.mivorio.dev137436.app217465.audio.action.PAUSE_IF_PLAYING".equals(action))
            {
                this.pauseIfPlaying();
            }
            else if ("com.mivorio.dev137436.app217465.audio.action.PLAY_IF_PAUSED".equals(action))
            {
                this.playIfPaused(intent);
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction()
    {
        return "com.mivorio.dev137436.app217465.audio.action.PLAY";
    }

    public String getPauseAction()
    {
        return "com.mivorio.dev137436.app217465.audio.action.PAUSE";
    }

    public String getStopAction()
    {
        return "com.mivorio.dev137436.app217465.audio.action.STOP";
    }

    public String getSkipAction()
    {
        return "com.mivorio.dev137436.app217465.audio.action.SKIP";
    }

    public String getRewindAction()
    {
        return "com.mivorio.dev137436.app217465.audio.action.REWIND";
    }

    public String getNextAction()
    {
        return this.getSkipAction();
    }

    public String getPreviousAction()
    {
        return this.getRewindAction();
    }

    /**
     * The PLAYER_TYPE value sent with STATE_CHANGED, and one that a PLAY request may carry.
     */
    int getPlayerType()
    {
        return this.playerType;
    }

    /**
     * A second PLAYER_TYPE value a PLAY request may carry; this service knows only one.
     */
    int getAlternateType()
    {
        return this.playerType;
    }

    public Playlist getPlaylist()
    {
        return this.playlist;
    }

    /**
     * Replaces the playlist without touching what plays.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    /**
     * With true, a stopped service starts the playlist at once. The screens pass false, so
     * handing over a playlist never starts playback by itself.
     */
    public void setAutoPlay(boolean autoPlay)
    {
        if (autoPlay && this.isStopped() && this.playlist != null && this.playlist.size() > 0)
        {
            this.play(new Intent(this.getPlayAction()));
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return (this.playlist != null) ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (this.playlist != null)
        {
            this.playlist.repeatMode = mode;
        }
    }

    public PlaybackState getState()
    {
        return this.playbackState;
    }

    /**
     * The track last played; null before the first.
     */
    public AudioItem getCurrentItem()
    {
        return this.currentItem;
    }

    public boolean hasCurrentTrack()
    {
        return this.currentItem != null && this.playbackState != PlaybackState.Stopped;
    }

    /**
     * The current track's title, or "" without one.
     */
    public String getNowPlayingText()
    {
        return this.hasCurrentTrack() ? this.getTitle() : "";
    }

    String getTitle()
    {
        return (this.currentItem != null && this.currentItem.title != null) ? this.currentItem.title : "";
    }

    public boolean isPlaying()
    {
        return this.playbackState == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return this.playbackState == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return this.playbackState == PlaybackState.Stopped;
    }

    /**
     * True while the current track is read from its url rather than from the assets.
     */
    public boolean isStreaming()
    {
        return this.streaming && this.playbackState != PlaybackState.Stopped;
    }

    /**
     * The position in the current track in ms, or -1 without a loaded track.
     */
    public int getPosition()
    {
        return this.player.canPerform(PlayerOperations.Operation.GET_POSITION) ? this.player.getCurrentPosition() : -1;
    }

    /**
     * Puts the current track back to its start.
     */
    public void resetPosition()
    {
        if (this.player.canPerform(PlayerOperations.Operation.SEEK_TO))
        {
            this.player.seekTo(0);
        }
    }

    /**
     * Sets the state, keeps the playlist's copy of it and broadcasts it. A stopped service
     * leaves the foreground and drops its notification.
     */
    void setPlaybackState(PlaybackState state)
    {
        this.playbackState = state;
        if (this.playlist != null)
        {
            this.playlist.state = state;
        }
        Intent intent = this.newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, this.getPlayerType());
        if (this.currentItem != null)
        {
            intent.putExtra(EXTRA_CURRENT_ITEM, this.currentItem);
        }
        this.sendBroadcast(intent);
        if (state == PlaybackState.Stopped)
        {
            this.stopForeground(true);
        }
    }

    /**
     * Shows the text in the ongoing notification while a track is loaded.
     */
    void setNotificationText(String text)
    {
        this.notificationText = text;
        if (this.playbackState != PlaybackState.Stopped)
        {
            Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(this.getString(R.string.app_name))
                    .setContentText(this.notificationText)
                    .setOngoing(true)
                    .build();
            this.startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Every new track asks for the audio focus again.
     */
    void resetStateIfReady()
    {
        if (this.controller.isReady())
        {
            this.controller.reset();
        }
        this.controllerState = this.controller.tryAcquire(AudioManager.STREAM_MUSIC) ? ControllerState.ACQUIRED : ControllerState.RELEASED;
    }

    /**
     * Plays track TRACK_INDEX of the playlist; without a valid index the current track, or the
     * first. The current track goes on if it plays and resumes if it is paused. A PLAYER_TYPE
     * other than this service's types is ignored.
     */
    void play(Intent intent)
    {
        int type = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.getPlayerType());
        if ((type != this.getPlayerType() && type != this.getAlternateType()) || this.playlist == null || this.playlist.size() == 0)
        {
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (!this.playlist.isValidIndex(index))
        {
            this.selectCurrentItem();
            index = this.playlist.isValidIndex(this.playlist.getCurrentIndex()) ? this.playlist.getCurrentIndex() : 0;
        }
        if (this.playbackState != PlaybackState.Stopped && AudioItem.areSame(this.playlist.getItem(index), this.currentItem))
        {
            this.playlist.setCurrentIndex(index);
            if (this.playbackState == PlaybackState.Paused)
            {
                this.pausedByUser = false;
                this.resetStateIfReady();
                this.setPlaybackState(PlaybackState.Playing);
                this.setNotificationText(this.getTitle() + " (" + this.getString(R.string.audio_notification_playing) + ")");
                this.startPlayer();
            }
            return;
        }
        this.playTrack(index);
    }

    /**
     * Plays the playlist's track with the URL extra's url.
     */
    void playUrl(Intent intent)
    {
        if (this.playlist != null)
        {
            int index = this.playlist.indexOf(intent.getStringExtra(EXTRA_URL));
            if (this.playlist.isValidIndex(index))
            {
                this.playTrack(index);
            }
        }
    }

    /**
     * Pauses a playing track. byUser marks a pause the user asked for, which playIfPaused does
     * not undo.
     */
    void pause(boolean byUser)
    {
        if (this.playbackState == PlaybackState.Playing && this.player.canPerform(PlayerOperations.Operation.PAUSE))
        {
            this.endStream();
            this.player.pause();
            this.pausedByUser = byUser;
            this.setPlaybackState(PlaybackState.Paused);
            this.setNotificationText(this.getTitle() + " (" + this.getString(R.string.audio_notification_paused) + ")");
            this.onPlaybackPaused();
        }
    }

    /**
     * Pauses for an interruption, such as a lost audio focus.
     */
    void pauseIfPlaying()
    {
        if (this.isPlaying())
        {
            this.pause(false);
        }
    }

    /**
     * Resumes after an interruption, unless the user paused in the meantime.
     */
    void playIfPaused(Intent intent)
    {
        if (this.isPaused() && !this.pausedByUser)
        {
            this.play(intent);
        }
    }

    /**
     * Plays the next track in the playlist's order.
     */
    void skip()
    {
        if (this.playlist != null && this.playlist.size() > 0)
        {
            this.selectCurrentItem();
            this.playlist.advance(Playlist.AdvanceReason.MANUAL);
            this.playTrack(this.playlist.getCurrentIndex());
        }
    }

    /**
     * Plays the previous track in the playlist's order.
     */
    void rewind()
    {
        if (this.playlist != null && this.playlist.size() > 0)
        {
            this.selectCurrentItem();
            this.playlist.previous();
            this.playTrack(this.playlist.getCurrentIndex());
        }
    }

    void stop()
    {
        this.endStream();
        if (this.player.canPerform(PlayerOperations.Operation.STOP))
        {
            this.player.stop();
        }
        this.player.reset();
        this.controller.reset();
        this.controllerState = ControllerState.RELEASED;
        this.pausedByUser = false;
        this.setPlaybackState(PlaybackState.Stopped);
        this.sendNowPlayingText();
        this.onPlaybackStopped();
        this.stopSelf();
    }

    void startPlayer()
    {
        if (this.player.canPerform(PlayerOperations.Operation.START))
        {
            this.player.start();
            if (this.streaming)
            {
                this.onStreamStarted(this.currentItem.url, this.player.getCurrentPosition());
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        this.setPlaybackState(PlaybackState.Playing);
        this.setNotificationText(this.getTitle() + " (" + this.getString(R.string.audio_notification_playing) + ")");
        this.startPlayer();
        this.onPlaybackPrepared();
    }

    /**
     * The end of a track plays the next one as the repeat mode says: ONE_TRACK plays it again,
     * ALL_TRACKS starts over after the last one, OFF stops after the last one.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        this.endStream();
        this.onPlaybackCompleted();
        if (this.playlist == null)
        {
            this.stop();
            return;
        }
        this.selectCurrentItem();
        this.playlist.advance(Playlist.AdvanceReason.COMPLETED);
        if (this.playlist.isValidIndex(this.playlist.getCurrentIndex()))
        {
            this.playTrack(this.playlist.getCurrentIndex());
        }
        else
        {
            this.stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        this.onPlaybackError();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer)
    {
        Intent intent = this.newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, Math.max(this.getPosition(), 0));
        this.sendBroadcast(intent);
    }

    /**
     * Called when a track is prepared and starts.
     */
    protected void onPlaybackPrepared()
    {
    }

    /**
     * Called when a track has played to its end.
     */
    protected void onPlaybackCompleted()
    {
    }

    protected void onPlaybackStopped()
    {
    }

    protected void onPlaybackPaused()
    {
    }

    /**
     * Called when a track read from its url starts playing at position (ms).
     */
    protected void onStreamStarted(String url, long position)
    {
    }

    /**
     * Called when a track read from its url stops playing (pause, stop, end, next track).
     */
    protected void onStreamStopped(String url)
    {
    }

    /**
     * Loads track index and prepares it; onPrepared starts it.
     */
    private void playTrack(int index)
    {
        this.endStream();
        this.playlist.setCurrentIndex(index);
        this.currentItem = this.playlist.getItem(index);
        this.pausedByUser = false;
        this.resetStateIfReady();
        this.player.reset();
        this.streaming = !this.currentItem.isAsset();
        this.setPlaybackState(PlaybackState.Preparing);
        this.setNotificationText(this.getTitle());
        this.sendBroadcast(this.newBroadcast(BROADCAST_TRACK_CHANGED));
        this.sendNowPlayingText();
        try
        {
            if (this.currentItem.isAsset())
            {
                AssetFileDescriptor afd = this.getAssets().openFd(this.playlist.folder + "/" + this.currentItem.url);
                this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            else
            {
                this.player.setDataSource(this.currentItem.url);
            }
            this.player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
            this.onPlaybackError();
        }
    }

    /**
     * Stops, then broadcasts ERROR with a message naming the track.
     */
    private void onPlaybackError()
    {
        this.stop();
        Intent intent = this.newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, this.getString(R.string.audio_error_playing, this.getTitle()));
        this.sendBroadcast(intent);
    }

    /**
     * Points the playlist's selection at the track that plays, which a screen may have moved.
     */
    private void selectCurrentItem()
    {
        if (!AudioItem.areSame(this.playlist.getCurrentItem(), this.currentItem))
        {
            int index = this.playlist.indexOf(this.currentItem);
            if (index != -1)
            {
                this.playlist.setCurrentIndex(index);
            }
        }
    }

    private void endStream()
    {
        if (this.streaming && this.playbackState == PlaybackState.Playing)
        {
            this.onStreamStopped(this.currentItem.url);
        }
    }

    private void sendNowPlayingText()
    {
        Intent intent = this.newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, this.getNowPlayingText());
        this.sendBroadcast(intent);
    }

    private Intent newBroadcast(String action)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
