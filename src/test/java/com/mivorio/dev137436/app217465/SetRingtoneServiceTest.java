/*
 * Drives SetRingtoneService once, synchronously, with an asset-backed AudioItem and checks what it
 * leaves behind. A provider registered under the MediaStore authority records the inserted row and
 * answers with row id 7. The test then reads the last broadcast, the system default ringtone URI,
 * the row's title and ringtone flag, and the size of the file that the row's DATA path names.
 */
package com.mivorio.dev137436.app217465;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every extra key and the broadcast action are this prefix plus a suffix, e.g. P +
     * "RINGTONE_SET".
     */
    private static final String P = "com.mivorio.dev137436.app217465.SetRingtoneService.";

    /** The host's MediaStore: keeps the last inserted row, sounds are audio. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static so the test can read what the service's own resolver call stored; each insert
         * overwrites it, so only the last row is kept.
         */
        static ContentValues inserted;

        @Override public boolean onCreate() { return true; }
        /**
         * The fixed id 7 is what the test later expects ContentUris.parseId to return from the
         * default ringtone URI.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { inserted = values; return ContentUris.withAppendedId(uri, 7); }
        @Override public String getType(Uri uri) { return "audio/ogg"; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) { return null; }
    }

    @Test
    public void setsDefaultRingtoneToItemSound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registering under MediaStore.AUTHORITY routes the app's MediaStore inserts to this
        // provider.
        Robolectric.buildContentProvider(MediaStoreStandIn.class).create(MediaStore.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        AudioItem item = new AudioItem("tone_a.ogg", "Tone A", "", AudioItem.StreamType.ASSET);

        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", "Radio25433");
        intent.putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // run as on the IntentService's worker thread
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(P + "RINGTONE_SET", sent.get(sent.size() - 1).getAction());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertEquals(7, ContentUris.parseId(ringtone));
        ContentValues row = MediaStoreStandIn.inserted;
        assertEquals("Tone A", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // The copy must match, in byte count, the asset at AUDIO_FOLDER, a slash, and the item's
        // file name.
        try (InputStream asset = app.getAssets().open("Radio25433/tone_a.ogg")) {
            assertEquals(asset.readAllBytes().length, copy.length());
        }
    }
}
