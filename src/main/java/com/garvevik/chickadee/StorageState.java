package com.garvevik.chickadee;

import android.os.Environment;

/**
 * The state of the external storage that holds the downloaded audio.
 */

public final class StorageState
{
    private StorageState()
    {
    }

    // True when external storage is mounted for reading and writing.

    public static boolean isWritable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
