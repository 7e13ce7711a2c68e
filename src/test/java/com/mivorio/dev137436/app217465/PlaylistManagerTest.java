/*
 * Drives the Radio playlist manager services directly through onHandleIntent and onStartCommand,
 * and reads the results from the broadcasts the application sent. The action, broadcast and extra
 * strings are rebuilt here from the package prefix, so they must match the ones the managers use.
 * The tests cover a missing file, EXPAND against a local station server followed by a save and
 * reload, a saved age that turns a load stale, CANCEL before and during EXPAND, and a corrupt file
 * across several manager copies. The current playlist is set through static calls on each manager
 * class, so a test sets or clears it before the call that reads it.
 */
package com.mivorio.dev137436.app217465;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import stubs.StationServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts carry the screen name Radio25433, while extras carry only
     * PlaylistManager after this prefix.
     */
    private static final String P = "com.mivorio.dev137436.app217465.";
    private static final String ACTION = P + "Radio25433.PlaylistManager.action.";
    private static final String BROADCAST = P + "Radio25433.PlaylistManager.broadcast.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * Playlist file in the app's private files directory, used for both saving and loading.
     */
    private static final String FILE = "Radio25433_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Takes the newest broadcast, and throws if none has been sent, so a missing broadcast fails
     * the test.
     */
    private Intent lastBroadcast() {
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private static Intent load(final String fileName) {
        return new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", fileName);
    }

    /**
     * EXPAND names the four Radio25433 track arrays by resource id, plus the file to save into
     * once expansion is done.
     */
    private static Intent expand() {
        return new Intent(ACTION + "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio25433_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio25433_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio25433_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio25433_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** The empty shell a screen publishes before EXPAND. */
    private static void publishShell() {
        // Published as the Radio25433 manager's current playlist before EXPAND, with only its id
        // set.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.id = "Radio25433/radio_playlist_217465_137436_25433";
        Radio25433_PlaylistManager.setCurrentPlaylist(builder.build());
    }

    @Test
    public void loadOfMissingFileIsNotFound() {
        // The service is created but not started, so onHandleIntent runs on this thread and its
        // broadcasts exist when the call returns.
        final Radio25433_PlaylistManager manager = Robolectric.buildService(Radio25433_PlaylistManager.class).create().get();
        manager.onHandleIntent(load(FILE));
        final Intent result = lastBroadcast();
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals("NOT_FOUND", result.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandSavesAndLoadsFreshThenStale() throws Exception {
        StationServer station = null;
        // If port 8000 is already bound, station stays null, the server already running is used,
        // and stop is skipped in the finally block.
        try {
            station = StationServer.start(8000);
        } catch (BindException e) {
            // A station server started elsewhere already serves the arrays' port.
        }
        final Radio25433_PlaylistManager manager = Robolectric.buildService(Radio25433_PlaylistManager.class).create().get();
        try {
            publishShell();
            // The station stops right after this call, so every network read the expansion needs
            // happens inside it.
            manager.onHandleIntent(expand());
        } finally {
            if (station != null) {
                station.stop();
            }
        }
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // EXPANDED is the second newest broadcast and SAVED is the newest, so the save follows the
        // expansion.
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", sent.get(sent.size() - 2).getAction());
        assertEquals(BROADCAST + "PLAYLIST_SAVED", sent.get(sent.size() - 1).getAction());
        final Playlist expanded = Radio25433_PlaylistManager.getCurrentPlaylist();
        // Two assets, a file and the live stream, then the .m3u's two files and its stream.
        assertEquals(7, expanded.size());
        assertTrue(expanded.getItem(0).isAsset());
        assertEquals("Radio25433", expanded.folder);
        // Indices: assets 0 and 1, the file 2, the live stream 3, the .m3u's files 4 and 5, and
        // its stream 6.
        assertEquals(AudioItem.StreamType.FILE, expanded.getItem(4).type);
        assertEquals("http://localhost:8000/files/radio25433-1.mp3", expanded.getUrl(4));
        assertEquals(AudioItem.StreamType.LIVE, expanded.getItem(6).type);

        // Clearing the current playlist makes the next LOAD's result come only from the file.
        Radio25433_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(load(FILE));
        assertEquals(BROADCAST + "PLAYLIST_LOADED", lastBroadcast().getAction());
        // A file written moments ago counts as FRESH.
        assertEquals(PlaylistStatus.FRESH, Radio25433_PlaylistManager.getStatus(manager));
        final Playlist loaded = Radio25433_PlaylistManager.getCurrentPlaylist();
        // isSameAs compares the reloaded playlist with the expanded one, and the live item at 6 is
        // compared on its own.
        assertTrue(loaded.isSameAs(expanded));
        assertEquals(7, loaded.size());
        assertTrue(loaded.getItem(6).isSameAs(expanded.getItem(6)));

        // The same file saved 25 hours ago is older than the default maximum age of 24 hours.
        final java.io.File file = app.getFileStreamPath(FILE);
        final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // 25L keeps the product a long, 90,000,000 ms, which is taken off the current time.
        json.put("savedTime", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        // Only savedTime is changed; the file is rewritten with every other field as the manager
        // saved it.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        manager.onHandleIntent(load(FILE));
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    /** Waits while another station server holds the arrays' port. */
    private static ServerSocket bindStationPort() throws Exception {
        // Makes up to 121 bind attempts one second apart, about two minutes, before the last
        // BindException is rethrown.
        for (int attempt = 0; ; attempt++) {
            try {
                // Backlog of 50, bound to the loopback address only.
                return new ServerSocket(8000, 50, InetAddress.getLoopbackAddress());
            } catch (BindException e) {
                if (attempt == 120) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    /** The connection that asks for Radio25433's .m3u; other clients of the port are dropped. */
    private static Socket playlistRequest(final ServerSocket station) throws Exception {
        while (true) {
            final Socket client = station.accept();
            final InputStream in = client.getInputStream();
            final StringBuilder requestLine = new StringBuilder();
            // Reads the request line one byte at a time up to the newline or the end of the
            // stream; the rest of the request is left unread.
            for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
                requestLine.append((char) c);
            }
            // The match must come after position 0 because the request line starts with its
            // method, as in a GET line.
            if (requestLine.indexOf("/playlists/radio25433.m3u") > 0) {
                return client;
            }
            // Any other connection is closed with no reply.
            client.close();
        }
    }

    /**
     * A station that sends the .m3u's first line and then waits, so CANCEL arrives while the
     * playlist entry is being read.
     */
    @Test
    public void cancelDuringExpandIsCancelledExpanding() throws Exception {
        final Radio25433_PlaylistManager manager = Robolectric.buildService(Radio25433_PlaylistManager.class).create().get();
        publishShell();
        try (ServerSocket station = bindStationPort()) {
            // EXPAND runs on its own thread because it blocks reading from this socket while the
            // test sends CANCEL.
            final Thread worker = new Thread(() -> manager.onHandleIntent(expand()));
            worker.start();
            try (Socket client = playlistRequest(station)) {
                final OutputStream out = client.getOutputStream();
                // Only the headers and the #EXTM3U line go out first, so the manager is still
                // reading the playlist entry when CANCEL arrives.
                out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/x-mpegurl\r\n\r\n#EXTM3U\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                // CANCEL goes through onStartCommand, which the test relies on to act while the
                // worker is still inside onHandleIntent.
                manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 2);
                // The rest of the entry is written after CANCEL, and the socket then closes as the
                // try block ends.
                out.write("#EXTINF:3,One\nhttp://localhost:8000/files/one.mp3\n".getBytes(StandardCharsets.US_ASCII));
            }
            // Waits up to 10 seconds for the worker, then the assertions read whatever broadcast
            // came last.
            worker.join(10000);
        }
        final Intent result = lastBroadcast();
        assertEquals(BROADCAST + "ERROR", result.getAction());
        assertEquals("CANCELLED_EXPANDING", result.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelBeforeExpandIsReportedOnce() {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Radio25435/radio_playlist_217465_137436_25435";
        Radio25435_PlaylistManager.setCurrentPlaylist(builder.build());
        final Radio25435_PlaylistManager manager = Robolectric.buildService(Radio25435_PlaylistManager.class).create().get();
        // CANCEL is sent before any EXPAND, with start id 1.
        manager.onStartCommand(new Intent(P + "Radio25435.PlaylistManager.action.CANCEL"), 0, 1);
        // Counts the broadcasts after CANCEL, so that only those caused by EXPAND are measured.
        final int before = shadowOf(app).getBroadcastIntents().size();
        manager.onHandleIntent(new Intent(P + "Radio25435.PlaylistManager.action.EXPAND"));
        // Exactly one more broadcast: the earlier CANCEL is reported once, as CANCELLED_EXPANDING,
        // by the EXPAND that follows.
        assertEquals(before + 1, shadowOf(app).getBroadcastIntents().size());
        assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    /**
     * A file that is not a playlist: each copy reports it as not loaded with ERROR_LOADING, neither
     * as cancelled (25444) nor as a fresh empty result (72911), nor left LOADING (25439).
     */
    @Test
    public void corruptFileIsNotLoadedNorCancelled() throws Exception {
        // Mode 0 is MODE_PRIVATE, which writes into the private files directory that LOAD reads by
        // file name.
        try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("not json".getBytes(StandardCharsets.UTF_8));
        }
        final Radio25444_PlaylistManager manager44 = Robolectric.buildService(Radio25444_PlaylistManager.class).create().get();
        manager44.onHandleIntent(new Intent(P + "Radio25444.PlaylistManager.action.LOAD").putExtra(EXTRA + "FILENAME", "broken.json"));
        assertEquals(P + "Radio25444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        final Radio72911_PlaylistManager manager72 = Robolectric.buildService(Radio72911_PlaylistManager.class).create().get();
        manager72.onHandleIntent(new Intent(P + "Radio72911.PlaylistManager.action.LOAD").putExtra(EXTRA + "FILENAME", "broken.json"));
        assertEquals(P + "Radio72911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        final Radio25439_PlaylistManager manager39 = Robolectric.buildService(Radio25439_PlaylistManager.class).create().get();
        manager39.onHandleIntent(new Intent(P + "Radio25439.PlaylistManager.action.LOAD").putExtra(EXTRA + "FILENAME", "broken.json"));
        assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        // After the failed load, the Radio25439 manager reports that it is neither loading nor
        // expanding.
        assertFalse(Radio25439_PlaylistManager.isLoadingOrExpanding(app));
    }
}
