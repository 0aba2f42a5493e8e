/*
 * Runs File.delete for each given path on the AsyncTask worker thread and passes one combined
 * result to the callback on the main thread. The callback may be null.
 */
package com.garlabex.suguajuxnyimbompya;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether every given file is
 * gone afterwards.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /** Called on the main thread with the result of the delete. */
    public interface DeleteResultCallback {
        void onResult(boolean ok);
    }

    private final DeleteResultCallback callback;

    public FileDeleteTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean ok = true;
        for (String path : paths) {
            if (path != null && path.length() > 0) {
                File file = new File(path);
                // A failed delete counts only while the file still exists, so a path that was
                // already absent leaves ok true; null and empty paths are skipped.
                if (!file.delete() && file.exists()) {
                    ok = false;
                }
            }
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (callback != null) {
            callback.onResult(ok);
        }
    }
}
