/*
 * Deletes one file on a background thread and reports the result to an optional callback on the
 * main thread.
 */
package com.galrivio.abdurahmansudys;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, then tells its callback on the main
 * thread whether the file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onDeleteDone(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		File file = new File(paths[0]);
		// Counts as success also when delete fails because the file was already gone; only the
		// first path is used.
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// A null callback is allowed.
		if (callback != null) {
			callback.onDeleteDone(success);
		}
	}
}
