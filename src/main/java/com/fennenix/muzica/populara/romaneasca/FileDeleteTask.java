/*
 * Deletes the file at the given path on a background thread and reports to the optional callback
 * on the main thread.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file off the main thread and reports on the main thread whether it is gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // Reports true also when the file was already missing; only a file that still exists
        // counts as a failure.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) callback.onResult(deleted);
    }
}
