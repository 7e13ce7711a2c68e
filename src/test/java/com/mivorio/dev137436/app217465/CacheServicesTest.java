/*
 * Checks the audio cache service together with the services it starts for downloading, saving and
 * loading, driving each one through its intents. A local StationServer serves the files,
 * startCache builds the cache service with one action, and runStartedService builds and runs
 * whatever service that call started. Results are read from the application's recorded broadcasts,
 * which waitFor polls while idling the main looper, and from the cache service's own item state.
 * setUp marks external storage as mounted and starts the server on a free port, and tearDown stops
 * it after each test.
 */
package com.mivorio.dev137436.app217465;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.mivorio.dev137436.app217465.CacheItem.CacheState;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.StationServer;

/** AudioCacheService with FileDownloader, AudioCacheSaver and AudioCacheLoader, through their intents. */
@RunWith(RobolectricTestRunner.class)
public class CacheServicesTest {
    /**
     * Prefix shared by the app's action, broadcast and extra names, e.g. P + "extra.FROM_URI".
     */
    private static final String P = "com.mivorio.dev137436.app217465.";
    private StationServer station;
    private Application app;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        station = StationServer.start(0);
    }

    @After
    public void tearDown() {
        station.stop();
    }

    /**
     * Builds the cache service with one action and one string extra and runs onStartCommand,
     * returning the instance so its item states can be checked.
     */
    private AudioCacheService startCache(String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra." + extra, value);
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1).get();
    }

    /** Runs the service the last call started, as the system would, and delivers its broadcasts. */
    private Service runStartedService() throws Exception {
        // Expects an earlier call to have started a service; its intent's component decides which
        // class is built and run.
        Intent next = shadowOf(app).getNextStartedService();
        Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
        Service service = Robolectric.buildService(type, next).create().startCommand(0, 1).get();
        // Idling delivers the broadcasts the run posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private Intent sent(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The list is scanned from newest to oldest, so the latest broadcast of that action is
        // returned, or null if none was sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    /** Waits up to 10 s for a broadcast, delivering the main looper's messages meanwhile. */
    private Intent waitFor(String action) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about 10 s; background work keeps running between rounds,
        // and null is returned if the broadcast never comes.
        for (int i = 0; i < 1000 && sent(action) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return sent(action);
    }

    @Test
    public void downloadLandsInCache() throws Exception {
        String url = station.url("/files/tone.mp3");
        AudioCacheService cache = startCache("DOWNLOAD", "FROM_URI", url);
        // Until the downloader service runs, the item stays queued.
        assertEquals(CacheState.QUEUED, cache.getStatus(url));
        runStartedService();

        Intent done = waitFor(P + "AudioCache.broadcast.DOWNLOADED");
        assertEquals(url, done.getStringExtra(P + "extra.FROM_URI"));
        assertTrue(cache.isCached(url));
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(url));
        assertEquals(cache.getFilePath(url), done.getStringExtra(P + "extra.TO_PATH"));
        // The saved file must hold as many bytes as the server sends for the same URL.
        long size = new File(cache.getFilePath(url)).length();
        try (InputStream served = new URL(url).openStream()) {
            assertEquals(served.readAllBytes().length, size);
        }
        // progress counts bytes written so far against the whole length
        for (Intent progress : shadowOf(app).getBroadcastIntents()) {
            // Only the first progress broadcast is checked: it must come before the last byte, and
            // its total must equal the file's final size.
            if ((P + "FileDownloader.broadcast.PROGRESS").equals(progress.getAction())) {
                assertTrue(progress.getLongExtra(P + "extra.PROGRESS_BYTES", -1) < size);
                assertEquals(size, progress.getLongExtra(P + "extra.TOTAL_BYTES", -1));
                break;
            }
        }
    }

    @Test
    public void refusedDownloadsEndInError() throws Exception {
        // a page instead of a sound, and an address that gives no http connection
        for (String url : new String[] {station.url("/index.html"), "file:///sdcard/tone.mp3"}) {
            // Clearing recorded broadcasts keeps the second URL's checks from finding the first
            // URL's results.
            shadowOf(app).clearBroadcastIntents();
            AudioCacheService cache = startCache("DOWNLOAD", "FROM_URI", url);
            runStartedService();

            Intent error = waitFor(P + "AudioCache.broadcast.ERROR");
            assertEquals(url, error.getStringExtra(P + "extra.FILE"));
            assertNotNull(error.getStringExtra(P + "extra.ERROR_MESSAGE"));
            assertEquals(CacheState.ERROR, cache.getStatus(url));
            assertFalse(cache.isCached(url));
            assertFalse(new File(cache.getFilePath(url)).exists());
            assertNull(sent(P + "AudioCache.broadcast.DOWNLOADED"));
        }
    }

    @Test
    public void cancelStopsDownload() throws Exception {
        String url = station.url("/stream");
        AudioCacheService cache = startCache("DOWNLOAD", "FROM_URI", url);
        final Intent download = shadowOf(app).getNextStartedService();
        // The downloader is built but not started, so its intent can be handled on a separate
        // thread while this thread sends the cancel.
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        // The download runs on its own thread, as on the IntentService worker.
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        // Waiting for the downloading broadcast ensures the transfer is under way before it is
        // cancelled.
        assertNotNull(waitFor(P + "AudioCache.broadcast.DOWNLOADING"));
        assertEquals(CacheState.DOWNLOADING, cache.getStatus(url));

        cache.cancelDownload(url);
        Intent cancel = shadowOf(app).getNextStartedService();
        // The cancel intent the cache service started is handed to the running downloader's
        // onStartCommand, with start id 2 following the download's.
        downloader.onStartCommand(cancel, 0, 2);
        // The worker gets up to 10 s to notice the cancel and return.
        worker.join(10000);
        assertFalse(worker.isAlive());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheState.CANCELLED, cache.getStatus(url));
        // A cancel must not be reported as a downloader error, and the partial file must be gone.
        assertNull(sent(P + "FileDownloader.broadcast.ERROR"));
        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void deleteRemovesFile() throws Exception {
        String url = station.url("/files/gone.mp3");
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The file is made by hand at the path the cache would choose and marked downloaded, so
        // the delete has a real cached file to remove.
        File file = new File(cache.createFilePath(url));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.setItemPath(url, file.getPath());
        cache.setDownloaded(url, true);

        Intent delete = new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class);
        delete.putExtra(P + "extra.FROM_URI", url);
        cache.onStartCommand(delete, 0, 1);

        assertNotNull(waitFor(P + "AudioCache.broadcast.DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        // After deletion the item goes back to READY rather than being removed.
        assertEquals(CacheState.READY, cache.getStatus(url));
    }

    @Test
    public void deleteEndingAfterDestroyIsStillReported() throws Exception {
        String url = station.url("/files/gone.mp3");
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        File file = new File(cache.createFilePath(url));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.setItemPath(url, file.getPath());
        cache.setDownloaded(url, true);

        // The delete is begun and the service destroyed right away, so the deleted broadcast must
        // still arrive after destroy.
        assertTrue(cache.deleteFile(url));
        cache.onDestroy();

        assertNotNull(waitFor(P + "AudioCache.broadcast.DELETED"));
        assertFalse(file.exists());
    }

    @Test
    public void savedMapLoadsEqual() throws Exception {
        AudioCacheService saved = Robolectric.buildService(AudioCacheService.class).create().get();
        // The first URL sets path, downloaded flag, progress and a PAUSED state; the second sets
        // only a QUEUED state, so both a full and a bare item go through the round trip.
        saved.setItemPath("http://a/1.mp3", "/cache/1.mp3");
        saved.setDownloaded("http://a/1.mp3", true);
        saved.setProgressStatus("http://a/1.mp3", 1500, CacheState.PAUSED);
        saved.setStatus("http://a/2.mp3", CacheState.QUEUED);
        // SAVE_CACHE starts a saver service, which runStartedService then runs to write the file
        // named by the extra.
        saved.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "t.dat"), 0, 1);
        runStartedService();
        assertNotNull(waitFor(P + "AudioCache.broadcast.SAVED"));

        // A fresh service loads the same file, so any match in item fields comes from the saved
        // data, not shared state.
        AudioCacheService loaded = startCache("LOAD_CACHE", "FILENAME", "t.dat");
        runStartedService();
        assertNotNull(waitFor(P + "AudioCache.broadcast.LOADED"));
        for (String url : new String[] {"http://a/1.mp3", "http://a/2.mp3"}) {
            CacheItem a = saved.getCacheItem(url);
            CacheItem b = loaded.getCacheItem(url);
            assertTrue(loaded.hasItem(url));
            assertEquals(a.path, b.path);
            assertEquals(a.progress, b.progress);
            assertEquals(a.downloaded, b.downloaded);
            assertEquals(a.state, b.state);
        }
    }
}
