package com.obvavik.shmohamad;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread. A file that is already gone
 * counts as deleted; a null path does not.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // No paths at all counts as a failure.
        boolean deleted = paths != null && paths.length > 0;

        if (deleted) {
            for (String path : paths) {
                if (path == null) {
                    deleted = false;
                } else {
                    File file = new File(path);

                    // A missing file counts as deleted. A failure does not stop the loop, so every
                    // path is tried.
                    if (file.exists() && !file.delete())
                        deleted = false;
                }
            }
        }

        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // A null result counts as not deleted.
        if (callback != null)
            callback.onDeleted(deleted != null && deleted);
    }
}
