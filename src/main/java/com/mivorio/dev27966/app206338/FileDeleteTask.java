/*
 * Runs File.delete on the first path given to execute on a worker thread, then passes the result
 * to the callback fixed at construction, on the main thread.
 */
package com.mivorio.dev27966.app206338;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and hands whether it was deleted to its callback on the main
 * thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onDeleteResult(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only paths[0] is used, so execute must be called with at least one path or this throws.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onDeleteResult(success);
	}

}
