/*
 * Each path is tried even after a failure. The result is true only if every File.delete returned
 * true, so a missing file or a non-empty folder counts as failure, and an empty list reports true.
 */
package com.veldalia.technoriba;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and reports on the main thread whether every one
 * of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onFinished(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            if (!new File(path).delete()) success = false;
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onFinished(success);
    }
}
