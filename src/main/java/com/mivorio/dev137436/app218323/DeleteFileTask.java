/*
 * Deletes a batch of file paths on a background thread and hands a single success flag to an
 * optional callback on the UI thread.
 */
package com.mivorio.dev137436.app218323;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the UI thread and reports the result on the UI thread. */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteFileCallback {
        void onResult(boolean deleted);
    }

    private final DeleteFileCallback callback;

    public DeleteFileTask(DeleteFileCallback callback) {
        this.callback = callback;
    }

    /** True only when every path given was deleted. */
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // Because &= evaluates its right side every time, a failed or null path does not stop
            // later paths from being deleted; no paths at all gives true.
            deleted &= path != null && new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onResult(deleted);
        }
    }
}
