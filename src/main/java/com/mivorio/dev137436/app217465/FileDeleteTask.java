package com.mivorio.dev137436.app217465;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onResult(boolean ok);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(final DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		return Boolean.valueOf(new File(paths[0]).delete());
	}

	@Override
	protected void onPostExecute(final Boolean ok) {
		if (callback != null) {
			callback.onResult(ok.booleanValue());
		}
	}
}
