package com.mivorio.dev137436.app217465;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME and broadcasts LOADED with the map as AUDIO_CACHE, or
 * ERROR when the name is missing or the file can't be read. Both carry FILENAME. A file that was
 * never saved loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.FILENAME");

		if (fileName == null || fileName.length() <= 0) {
			broadcast("com.mivorio.dev137436.app217465.AudioCacheLoader.broadcast.ERROR", fileName, null);
			return;
		}

		if (!getFileStreamPath(fileName).exists()) {
			broadcast("com.mivorio.dev137436.app217465.AudioCacheLoader.broadcast.LOADED", fileName, new AudioCacheMap());
			return;
		}

		try {
			final DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
			final AudioCacheMap map;
			try {
				map = AudioCacheMap.readFrom(in);
			} finally {
				in.close();
			}
			broadcast("com.mivorio.dev137436.app217465.AudioCacheLoader.broadcast.LOADED", fileName, map);
		} catch (final IOException e) {
			e.printStackTrace();
			broadcast("com.mivorio.dev137436.app217465.AudioCacheLoader.broadcast.ERROR", fileName, null);
		} catch (final IllegalArgumentException e) {
			// a state name this version does not know
			e.printStackTrace();
			broadcast("com.mivorio.dev137436.app217465.AudioCacheLoader.broadcast.ERROR", fileName, null);
		}
	}

	private void broadcast(final String action, final String fileName, final AudioCacheMap map) {
		final Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app217465.extra.FILENAME", fileName);
		if (map != null) {
			intent.putExtra("com.mivorio.dev137436.app217465.extra.AUDIO_CACHE", map);
		}
		sendBroadcast(intent);
	}
}
