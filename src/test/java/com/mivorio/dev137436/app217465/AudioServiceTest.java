/*
 * Checks AudioService and SoundboardService playback with Robolectric's fake MediaPlayer in place
 * of real decoding. setUp gives every source a 1 s length, keeps the most recently created player
 * in mediaPlayer, and records each service broadcast in broadcasts. Each test binds a service
 * holding a three-track playlist, drives it by sending action intents straight to onStartCommand,
 * and then checks its state, the current track, the fake player and the last broadcast of each
 * kind. Where a test needs time to pass, it advances the main looper's clock so that tracks
 * complete.
 */
package com.mivorio.dev137436.app217465;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String URL = "http://localhost:8765/files/";
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private MediaPlayer mediaPlayer;

    @Before
    public void setUp() {
        // Each track lasts 1 s and is prepared at once; the host decodes nothing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Each new player replaces the last one kept, so assertions always look at the player the
        // service created most recently.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayer = player);
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver collects every broadcast for the whole test; last then picks the newest one
        // of an action.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Binds the service as a screen does and hands it a playlist of tracks A (asset), B (file), C (live). */
    private <T extends AudioService> T bind(Class<T> serviceClass) {
        T bound = Robolectric.buildService(serviceClass).create().get();
        // The test gets the service through its binder's reference, the same path a bound screen
        // uses.
        ServiceBinder binder = (ServiceBinder) bound.onBind(new Intent("com.mivorio.dev137436.app217465.audio.action.START"));
        @SuppressWarnings("unchecked")
        T service = (T) binder.serviceRef.get();
        String[] files = {"tone_a.ogg", URL + "b.mp3", URL + "c.mp3"};
        String[] names = {"A", "B", "C"};
        String[] types = {"ASSET", "FILE", "LIVE"};
        // The playlist holds A, B and C at indexes 0, 1 and 2; B and C share the URL prefix, so a
        // test can aim an error or media info at one of them.
        Playlist playlist = new Playlist.PlaylistBuilder("Radio25433/list", "Test").addTracks(files, names, names, types).build();
        service.setPlaylist(playlist);
        // The player type set here is expected back in the state broadcast's extras.
        service.playerType = 3;
        return service;
    }

    private void send(AudioService service, String action, int index) {
        Intent intent = new Intent(action, null, service, service.getClass());
        // A negative index sends no track extra, as used for pause, next, previous and stop.
        if (index >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        }
        service.onStartCommand(intent, 0, 1);
        // Idling the main looper delivers the broadcasts and posted work the command caused before
        // the test checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String title(AudioService service) {
        return service.getCurrentItem().title;
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            // The whole list is scanned so the newest matching broadcast is returned; null means
            // none of that action was sent.
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playOfIndexPlaysThatTrackAndBroadcastsPlaying() {
        AudioService service = bind(AudioService.class);
        send(service, service.getPlayAction(), 1);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("B", title(service));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // The fake player's data source shows the service loaded index 1, B's URL, rather than the
        // first track.
        assertTrue(shadowOf(mediaPlayer).isReallyPlaying());
        assertEquals(DataSource.toDataSource(URL + "b.mp3"), shadowOf(mediaPlayer).getDataSource());
        assertEquals("Playing", last(AudioService.BROADCAST_STATE_CHANGED).getStringExtra(AudioService.EXTRA_STATE));
        assertEquals("B", last(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED).getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
        assertEquals(3, last(AudioService.BROADCAST_STATE_CHANGED).getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification text shows that the foreground notification was updated with the track
        // title and the playing state.
        assertEquals("B (playing)", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void controlsChangeStateAndTrackAsTheModesSay() {
        AudioService service = bind(AudioService.class);
        send(service, service.getPlayAction(), 1);

        send(service, service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        // The state broadcast carries the current item, so a receiver can show which track was
        // paused.
        AudioItem paused = last(AudioService.BROADCAST_STATE_CHANGED).getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM);
        assertEquals("B", paused.title);
        // PLAY of the paused track resumes it
        send(service, service.getPlayAction(), 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(shadowOf(mediaPlayer).isReallyPlaying());
        // a short focus loss pauses until the focus comes back; a full loss stays paused
        AudioFocusController focus = (AudioFocusController) service.controller;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        send(service, service.getPlayAction(), 1);

        // Next moves from B at index 1 to C at index 2, which is marked LIVE and so reports
        // streaming.
        send(service, service.getNextAction(), -1);
        assertEquals("C", title(service));
        assertTrue(service.isStreaming());
        // OFF: next on the last track stays there, previous on the first stays there
        send(service, service.getNextAction(), -1);
        assertEquals("C", title(service));
        // From C, three previous commands go C, B, A and then stay on A, since OFF does not wrap
        // past the first track.
        send(service, service.getPreviousAction(), -1);
        send(service, service.getPreviousAction(), -1);
        send(service, service.getPreviousAction(), -1);
        assertEquals("A", title(service));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertFalse(service.isStreaming());
        // ALL_TRACKS wraps around both ways
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, previous on A wraps to C, and next on C wraps back to A.
        send(service, service.getPreviousAction(), -1);
        assertEquals("C", title(service));
        send(service, service.getNextAction(), -1);
        assertEquals("A", title(service));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        send(service, service.getStopAction(), -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertFalse(service.hasCurrentTrack());
        // After stop there is no current track, and the position reads -1 rather than 0.
        assertEquals(-1, service.getPosition());
        assertEquals("", last(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED).getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
    }

    @Test
    public void completionAdvancesOrStopsPerRepeatMode() {
        AudioService service = bind(AudioService.class);
        send(service, service.getPlayAction(), 1);
        // With 1000 ms tracks, advancing the clock 1100 ms lets B finish, and OFF moves on to C.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("C", title(service));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK restarts C when it finishes, so the title stays C.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("C", title(service));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS takes the last track, C, on to the first, A.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("A", title(service));

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service, service.getPlayAction(), 2);
        // Under OFF, finishing the last track stops playback and clears the current index to -1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(-1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void trackThatFailsToPrepareBroadcastsError() {
        // Setting B's source makes the fake player throw, so playback never starts and the service
        // stops with an error broadcast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL + "b.mp3"), new IOException("unreachable"));
        AudioService service = bind(AudioService.class);
        send(service, service.getPlayAction(), 1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play B", last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));

        // the decoder reports an error while preparing
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + "c.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 500));
        // Clearing the recorded broadcasts makes the next error check see only C's error, not B's.
        broadcasts.clear();
        send(service, service.getPlayAction(), 2);
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        shadowOf(mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play C", last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void soundboardPlayWhilePlayingRestartsFromZero() {
        SoundboardService service = bind(SoundboardService.class);
        send(service, "com.mivorio.dev137436.app217465.soundboard.action.PLAY", 0);
        // After 600 ms of A's 1000 ms, the position should be past 500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(service.getPosition() >= 500);

        send(service, "com.mivorio.dev137436.app217465.soundboard.action.PLAY", 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("A", title(service));
        // A second PLAY of the playing track restarts it near zero instead of toggling it, and the
        // audio controller stays acquired.
        assertTrue(service.getPosition() < 100);
        assertEquals(AudioService.ControllerState.ACQUIRED, service.controllerState);
    }
}
