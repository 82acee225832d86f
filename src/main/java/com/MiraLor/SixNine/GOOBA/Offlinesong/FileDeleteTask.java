/*
 * Runs File.delete in AsyncTask's background thread and passes the result to the listener in
 * onPostExecute. AudioCacheMap uses it to remove the files of evicted entries.
 */
package com.MiraLor.SixNine.GOOBA.Offlinesong;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, then tells the listener on the main
 * thread whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteListener {
        void onFileDeleted(boolean success);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. The result is false when the file was absent or could not
        // be deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onFileDeleted(success);
    }
}
