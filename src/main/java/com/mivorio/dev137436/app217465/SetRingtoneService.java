/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent validates the
 * extras, getDirectory picks the public folder for the type, and copySound writes the file there.
 * The file's MediaStore row is then rebuilt, and the new uri becomes the system default.
 * IOException and SecurityException end in the ERROR broadcast; other exceptions are not caught.
 */
package com.mivorio.dev137436.app217465;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Copies an item's sound to the public folder for its type, registers it in MediaStore and makes
 * it the default ringtone, notification or alarm sound. The result goes out as RINGTONE_SET or
 * ERROR. The screens check storage, live streams and permissions before they start it.
 */
public class SetRingtoneService extends IntentService {
	public SetRingtoneService() {
		// The name passed to super names the worker thread.
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final AudioItem item = intent.getParcelableExtra("com.mivorio.dev137436.app217465.SetRingtoneService.AUDIO_ITEM");
		final String folder = intent.getStringExtra("com.mivorio.dev137436.app217465.SetRingtoneService.AUDIO_FOLDER");
		// A missing type extra means TYPE_RINGTONE, so the file lands in the ringtones folder and
		// only IS_RINGTONE is true.
		final int type = intent.getIntExtra("com.mivorio.dev137436.app217465.SetRingtoneService.RINGTONE_TYPE",
				RingtoneManager.TYPE_RINGTONE);

		// An item with no url has neither a file name nor a source, so it fails before storage is
		// touched.
		if (item == null || item.url == null || item.url.length() <= 0) {
			broadcast("com.mivorio.dev137436.app217465.SetRingtoneService.ERROR");
			return;
		}

		try {
			final File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
			dir.mkdirs();
			// The file takes the url's last path segment as its name; for example, a url
			// "sounds/bell.mp3" gives bell.mp3.
			final File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
			copySound(item, folder, file);

			final String path = file.getAbsolutePath();
			final ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.SIZE, file.length());
			// For the three known types exactly one flag is true. An unknown type sets none of
			// them, yet getDirectory still sends it to the ringtones folder.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

			// A row left from an earlier copy of the same file is replaced.
			final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
			getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
			// A null uri means the provider rejected the row; it is turned into an IOException so
			// it takes the ERROR path.
			final Uri uri = getContentResolver().insert(contentUri, values);
			if (uri == null) {
				throw new IOException("MediaStore refused " + path);
			}

			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			broadcast("com.mivorio.dev137436.app217465.SetRingtoneService.RINGTONE_SET");
		} catch (final IOException e) {
			e.printStackTrace();
			broadcast("com.mivorio.dev137436.app217465.SetRingtoneService.ERROR");
		} catch (final SecurityException e) {
			e.printStackTrace();
			broadcast("com.mivorio.dev137436.app217465.SetRingtoneService.ERROR");
		}
	}

	/**
	 * Maps a RingtoneManager type to its public folder; TYPE_RINGTONE and any unknown type both
	 * give the ringtones folder.
	 */
	private static String getDirectory(final int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}

	/**
	 * An asset is read from the playlist folder in the app's assets; any other sound is fetched
	 * from its url.
	 */
	private void copySound(final AudioItem item, final String folder, final File file) throws IOException {
		if (!item.isAsset()) {
			final HttpURLConnection conn = HttpUtils.openConnection(item.url, "audio/*", null, 30000, 60000);
			// A null connection becomes an IOException, so it ends in the ERROR broadcast.
			if (conn == null) {
				throw new IOException("Not an http address: " + item.url);
			}
			HttpUtils.writeToFile(conn, file, null);
			return;
		}

		// The asset path is folder plus url; for example, folder "sounds" and url "bell.mp3" give
		// sounds/bell.mp3.
		final InputStream in = getAssets().open(folder + "/" + item.url);
		// The nested finally blocks close the output before the input. The input is closed even
		// when opening the output throws.
		try {
			final OutputStream out = new FileOutputStream(file);
			try {
				final byte[] buffer = new byte[4096];
				int count;
				// Copies in 4096-byte chunks until read returns -1 at the end of the asset.
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	private void broadcast(final String action) {
		// The intent names only an action and no component, so any receiver registered for that
		// action gets it.
		final Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}
}
