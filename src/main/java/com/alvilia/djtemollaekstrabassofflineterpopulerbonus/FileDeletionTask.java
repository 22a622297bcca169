package com.alvilia.djtemollaekstrabassofflineterpopulerbonus;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the callback, on the main thread, whether all of
 * them were deleted.
 */
class FileDeletionTask extends AsyncTask<String, Void, Boolean> {
    interface DeletionCallback {
        void onComplete(boolean success);
    }

    private final DeletionCallback callback;

    FileDeletionTask(DeletionCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean all = true;
        for (String path : paths) {
            all &= new File(path).delete();
        }
        return all;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
