/*
 * Deletes one file off the main thread and tells its callback, on the main thread, whether the
 * file is gone.
 */
package com.lorririx.myapps;

import android.os.AsyncTask;

import java.io.File;

public class FileDeleter extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onResult(boolean success);
	}

	private final DeleteCallback mCallback;

	public FileDeleter(DeleteCallback callback) {
		mCallback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		mCallback.onResult(success);
	}
}
