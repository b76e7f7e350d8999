package com.mivorio.dev658380.app648075;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file on a worker thread and reports the result on the main thread. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onComplete(boolean result);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onComplete(result);
	}
}
