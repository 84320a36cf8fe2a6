package com.mivorio.dev253178.app305041;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached audio file off the main thread, with any unfinished download of it
 * (the file path plus HttpDownloader.TEMP_SUFFIX), and hands the result to its DeleteCallback.
 * execute(path); the result is true when the file no longer exists.
 */
final class DeleteTask extends AsyncTask<String, Void, Boolean> {
	private final DeleteCallback callback;

	DeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			if (path == null || path.length() == 0) {
				continue;
			}
			new File(path + HttpDownloader.TEMP_SUFFIX).delete();
			File f = new File(path);
			if (f.exists() && !f.delete()) {
				deleted = false;
			}
		}
		return Boolean.valueOf(deleted);
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if (callback != null) {
			callback.onDeleted(deleted.booleanValue());
		}
	}
}
