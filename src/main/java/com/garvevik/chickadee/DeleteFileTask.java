package com.garvevik.chickadee;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the paths it is executed on, off the main thread, and reports on the main
 * thread whether all of them are gone.
 */

public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
    public interface Callback
    {
        void onDeleted(boolean success);
    }

    private final Callback callback;

    public DeleteFileTask(final Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths)
    {
        boolean success = paths.length > 0;
        for (final String path : paths) {
            // A file that is already missing counts as deleted.
            final File file = new File(path);
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(final Boolean success)
    {
        if (callback != null) {
            callback.onDeleted(success);
        }
    }
}
