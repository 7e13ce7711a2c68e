/*
 * Runs each Radio screen listed in screens() through the same tests: the track list after
 * expansion, playback controls, reopening, shuffle and repeat, track info dialogs and menu
 * navigation. setUp binds one real AudioService instance and opens the screen with an explicit
 * intent. runServices then hands each started intent to a playlist manager or to that service,
 * idling the main looper between steps, until none is left. Tests click a view or menu item and
 * run the services again, so the screen's requests and the service's broadcasts settle before the
 * assertions. Track arrays are found through the screen's simple name.
 */
package com.mivorio.dev137436.app217465;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubs.StationServer;

/**
 * The jobs of a Radio screen, opened as the home screen opens it, with its playlist manager and
 * the playback service run for real and the station server on localhost:8000. Every Radio screen
 * is one parameter: add its class to screens().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RadioScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row holds one screen class, and the name pattern {0} puts that class into each
        // test's name.
        return Arrays.asList(new Object[][]{
                {Radio25433.class},
                {Radio25434.class},
                {Radio25435.class},
                {Radio25436.class},
                {Radio25437.class},
                {Radio25438.class},
                {Radio25439.class},
                {Radio25440.class},
                {Radio25441.class},
                {Radio25442.class},
                {Radio25443.class},
                {Radio25444.class},
                {Radio25445.class},
                {Radio25446.class},
                {Radio72911.class},
        });
    }

    /**
     * SharedPreferences file from which the play modes are read back as PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private static final String PREFS = "com.mivorio.dev137436.app217465.AudioActivity";

    /** Screens with no shuffle or repeat: their helpers and managers call for none, and they show no such buttons. */
    private static final List<Class<?>> WITHOUT_PLAY_MODES = Arrays.<Class<?>>asList(Radio25436.class, Radio25442.class);

    /**
     * The station and the service are created in setUp for each test; controller and screen are
     * replaced when a test reopens the screen.
     */
    private final Class<? extends MivorioActivity> screenClass;
    private StationServer station;
    private AudioService service;
    private ActivityController<? extends MivorioActivity> controller;
    private MivorioActivity screen;

    public RadioScreensTest(Class<? extends MivorioActivity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() throws Exception {
        station = startStation();
        // Every media source reports a 60000 ms duration and no preparation delay, so players
        // prepare without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        // Binding to AudioService hands out this instance's binder, so the screen and the test see
        // the same service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), service.onBind(new Intent()));
        Intent open = new Intent().setClassName(RuntimeEnvironment.getApplication(), screenClass.getName());
        // setup() takes the screen through create, start and resume, where it starts its services.
        controller = Robolectric.buildActivity(screenClass, open).setup();
        screen = controller.get();
        // Delivering those intents expands the playlist before any test body runs.
        runServices();
    }

    @After
    public void tearDown() {
        // station is null when startStation threw in setUp.
        if (station != null) {
            station.stop();
        }
    }

    /** Port 8000 may be held for a while by another test run on this machine. */
    private static <T> T onPort8000(Callable<T> bind) throws Exception {
        // Makes up to 901 attempts 200 ms apart, about three minutes, then rethrows the last
        // BindException.
        for (int i = 0; ; i++) {
            try {
                return bind.call();
            } catch (BindException e) {
                if (i == 900) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    private static StationServer startStation() throws Exception {
        return onPort8000(() -> StationServer.start(8000));
    }

    /** Delivers what the screen started: intents to its playlist manager and to AudioService. */
    private void runServices() throws Exception {
        Intent intent;
        // Idling first runs the work the screen posted, which may start services.
        idle();
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Each started intent is expected to name its component, which gives the target class.
            Class<?> target = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(target)) {
                @SuppressWarnings("unchecked")
                Class<? extends IntentService> managerClass = (Class<? extends IntentService>) target;
                // Each manager intent gets a fresh IntentService instance, and handleIntent runs
                // synchronously on this thread.
                Robolectric.buildIntentService(managerClass, intent).create().handleIntent();
            } else if (target == AudioService.class) {
                // AudioService intents go to the shared instance; intents for any other class are
                // dropped.
                service.onStartCommand(intent, 0, 1);
            }
            // Idling after each delivery lets broadcasts reach the screen, and anything the screen
            // starts in turn is picked up on the next pass.
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> rowTitles() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measuring and laying out at 480 by 4000 pixels makes the RecyclerView bind its rows;
        // only the rows that fit in that height become children.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 4000);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private String[] array(String suffix) {
        // The resource name joins the screen's simple name and the suffix, so Radio25433 and
        // _track_titles give Radio25433_track_titles.
        int id = screen.getResources().getIdentifier(screenClass.getSimpleName() + suffix, "array", screen.getPackageName());
        return screen.getResources().getStringArray(id);
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        // A click can start services, so they are delivered before the test asserts.
        runServices();
    }

    /** Picks an item of the options menu the Toolbar shows. */
    private void menu(int id) {
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // A missing item fails here with an assertion rather than the action just not running.
        assertNotNull(menu.findItem(id));
        menu.performIdentifierAction(id, 0);
        idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Long-presses the row's context menu open and picks its "Track info" entry. */
    private Dialog trackInfo(int row) throws Exception {
        // Lays out the list first, so a view holder exists for the row.
        rowTitles();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Builds the row's context menu into a standalone ContextMenuBuilder rather than showing
        // it on screen.
        recycler.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        MenuItem info = null;
        // The entry is matched by its title; if none matches, info stays null.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(R.string.audio_context_menu_track_info))) {
                info = menu.getItem(i);
            }
        }
        screen.onContextItemSelected(info);
        // Polls up to 100 times, 50 ms apart (about five seconds), idling the main looper each
        // time so posted results can show the dialog.
        for (int i = 0; i < 100 && !trackInfoShowing(); i++) {
            Thread.sleep(50);
            idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    private boolean trackInfoShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Requiring title_text tells the track info dialog apart from other dialogs.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
    }

    private int indexOfType(String type) {
        // Index of the first track of that type in the screen's type array, or -1 if there is
        // none.
        return Arrays.asList(array("_track_types")).indexOf(type);
    }

    @Test
    public void listShowsTracksAfterExpansion() {
        List<String> titles = rowTitles();
        String[] arrayTitles = array("_track_titles");
        // Every track but the PLAYLIST entry, then the entries of the station's .m3u.
        assertEquals(arrayTitles.length - 1 + 3, titles.size());
        assertEquals(arrayTitles[0], titles.get(0));
        // The last row comes from the .m3u, so only a non-empty title is required of it.
        assertTrue(titles.get(titles.size() - 1).length() > 0);
    }

    @Test
    public void tappedTrackPlays() throws Exception {
        List<String> titles = rowTitles();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        runServices();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(titles.get(1), text(R.id.track_title));
    }

    @Test
    public void controlsDriveServiceAndFollowItsBroadcasts() throws Exception {
        List<String> titles = rowTitles();
        // Play starts the first track, shows pause in place of play, and shows the first title.
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(titles.get(0), text(R.id.track_title));

        click(R.id.next);
        assertEquals(titles.get(1), text(R.id.track_title));
        click(R.id.prev);
        assertEquals(titles.get(0), text(R.id.track_title));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Pausing marks row 0 with the paused label.
        assertEquals(screen.getString(R.string.playlist_row_paused),
                ((TextView) ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).findViewById(R.id.row_state)).getText().toString());

        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Stop resets the elapsed time to 0:00.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void reopenedWhilePlayingShowsTrackAndPauses() throws Exception {
        List<String> titles = rowTitles();
        click(R.id.play);
        // The screen is torn down while the service keeps playing, and a new one is built from the
        // same intent.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(screenClass, screen.getIntent()).setup();
        screen = controller.get();
        runServices();
        // The rebuilt list matches the old one, and row 0 shows the playing label taken from the
        // service's state.
        assertEquals(titles, rowTitles());
        assertEquals(titles.get(0), text(R.id.track_title));
        assertEquals(screen.getString(R.string.playlist_row_playing),
                ((TextView) ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).findViewById(R.id.row_state)).getText().toString());
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
    }

    @Test
    public void shuffleAndRepeatAreSetAndKept() throws Exception {
        // These screens hide both indicators, and the test ends there.
        if (WITHOUT_PLAY_MODES.contains(screenClass)) {
            assertEquals(View.GONE, screen.findViewById(R.id.indicator_shuffle).getVisibility());
            assertEquals(View.GONE, screen.findViewById(R.id.indicator_repeat).getVisibility());
            return;
        }
        // The shuffle indicator turns shuffle on in the service's playlist and stores SHUFFLE; the
        // menu then sets it back to SEQUENTIAL.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals("SHUFFLE", screen.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", screen.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));

        // Starting from repeat off, one click on the indicator gives ONE_TRACK.
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", screen.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", screen.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
    }

    @Test
    public void indicatorsTurnShuffleOffAndCycleRepeat() throws Exception {
        if (WITHOUT_PLAY_MODES.contains(screenClass)) {
            return;
        }
        // Two shuffle clicks turn shuffle on and then off again.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
        // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
    }

    @Test
    public void trackInfoOfAnAsset() throws Exception {
        int row = indexOfType("ASSET");
        Dialog dialog = trackInfo(row);
        assertEquals(array("_track_titles")[row], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(array("_track_descriptions")[row], ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        // An asset shows no server information line.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfTheLiveStream() throws Exception {
        Dialog dialog = trackInfo(indexOfType("LIVE"));
        String server = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        // The line starts with the online status and includes bitrate 128 and 32 maximum
        // listeners, the figures the station server is expected to report.
        assertTrue(server, server.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(server, server.contains(screen.getString(R.string.metadata_bitrate, 128)));
        assertTrue(server, server.contains(screen.getString(R.string.metadata_max_listeners, 32)));
    }

    @Test
    public void trackInfoWithoutPendingItemShowsError() {
        // Restored without an item, the progress dialog has nothing to look up.
        screen.showDialog(3);
        idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void failedLiveUrlIsNotAskedAgain() throws Exception {
        // In place of the station, a server that hangs up at once: the lookup fails.
        station.stop();
        // A socket that accepts and then closes every connection now holds port 8000.
        final ServerSocket broken = onPort8000(() -> new ServerSocket(8000));
        Thread hangUp = new Thread(() -> {
            while (!broken.isClosed()) {
                try {
                    // accept throws once the socket is closed, which ends the thread.
                    broken.accept().close();
                } catch (IOException e) {
                    return;
                }
            }
        });
        hangUp.start();
        Dialog dialog = trackInfo(indexOfType("LIVE"));
        // The failed lookup shows no server line.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        dialog.dismiss();
        // Closing the socket stops the hang-up thread before the real station starts again on the
        // same port.
        broken.close();
        hangUp.join();
        station = startStation();
        dialog = trackInfo(indexOfType("LIVE"));
        // The station is back, but the url that failed is not asked again.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void upReturnsHome() {
        // The home item starts HomeActivity and finishes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void preferencesItemOpensPreferences() {
        menu(R.id.preferences);
        // The preferences menu item starts PodcastPreferences.
        Intent preferences = shadowOf(screen).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), preferences.getComponent().getClassName());
    }
}
