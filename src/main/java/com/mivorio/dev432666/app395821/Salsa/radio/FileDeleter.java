package com.mivorio.dev432666.app395821.Salsa.radio;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and tells its listener on the main thread whether the
 * file was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    /** Told the result of the deletion. */
    public interface Listener {
        void onResult(boolean success);
    }

    private final Listener listener;

    public FileDeleter(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onResult(success);
    }
}
