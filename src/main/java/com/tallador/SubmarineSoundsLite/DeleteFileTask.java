package com.tallador.SubmarineSoundsLite;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given file off the main thread and tells the callback whether it was deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteFileCallback callback;

    public DeleteFileTask(DeleteFileCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used, and an empty call throws. delete() returns false when the
        // file is missing or cannot be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }

    public interface DeleteFileCallback {
        void onDeleted(boolean success);
    }
}
