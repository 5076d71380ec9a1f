/*
 * Deletes one file on the AsyncTask background thread and passes the result of File.delete to a
 * callback on the main thread.
 */
package com.ralneto.ringtonemobilegendsoffline;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports whether it was deleted. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. Executing with no arguments throws, and a missing file
        // gives false.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteResult(deleted);
    }
}
