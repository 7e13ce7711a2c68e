/*
 * Handles one request at a time on the IntentService worker thread. It checks the extras, writes
 * the map with AudioCacheMap.writeTo into a private file, replacing earlier contents, and reports
 * the outcome by broadcast.
 */
package com.mivorio.dev137436.app217465;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app's private file FILENAME and broadcasts SAVED, or ERROR
 * when the extras are missing or the write fails. Both carry FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.FILENAME");
		// The map arrives as a copy rebuilt by AudioCacheMap.CREATOR.
		final AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev137436.app217465.extra.AUDIO_CACHE");

		// A missing or empty name, or a missing map, gives ERROR without opening any file.
		if (fileName == null || fileName.length() <= 0 || map == null) {
			broadcast("com.mivorio.dev137436.app217465.AudioCacheSaver.broadcast.ERROR", fileName);
			return;
		}

		try {
			final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
					openFileOutput(fileName, Context.MODE_PRIVATE)));
			try {
				map.writeTo(out);
			} finally {
				// Closing flushes the buffer, and a failure there also ends in ERROR.
				out.close();
			}
			// SAVED is sent only after close succeeds, so the buffered bytes have reached the
			// file.
			broadcast("com.mivorio.dev137436.app217465.AudioCacheSaver.broadcast.SAVED", fileName);
		} catch (final IOException e) {
			e.printStackTrace();
			broadcast("com.mivorio.dev137436.app217465.AudioCacheSaver.broadcast.ERROR", fileName);
		}
	}

	private void broadcast(final String action, final String fileName) {
		final Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app217465.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}
}
