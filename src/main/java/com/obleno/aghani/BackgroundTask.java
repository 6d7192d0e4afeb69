/*
 * Runs CacheVerifier.deleteFile on the AsyncTask background thread, then hands the result to
 * onDeleted on the UI thread.
 */
package com.obleno.aghani;

import android.os.AsyncTask;

/**
 * Runs a CacheVerifier: the delete of the given path in the background, its result on the UI
 * thread.
 */
final class BackgroundTask extends AsyncTask<String, Object, Boolean> {

    private final CacheVerifier verifier;

    BackgroundTask(CacheVerifier verifier) {
        this.verifier = verifier;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; the returned Boolean comes back through onPostExecute.
        return verifier.deleteFile(paths[0]);
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        verifier.onDeleted(deleted);
    }
}
