/*
 * Loads a saved audio cache on the IntentService worker thread: the filename extra picks the file,
 * AudioCacheMap.read parses it, and the new map is registered with AudioCacheService before a
 * local broadcast reports how it went. MERGE_AND_DELETE is not acted on here; it is copied from
 * the request into the reply for the receiver to act on.
 */
package com.garvevik.chickadee;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.garvevik.chickadee.AudioCacheService.AudioCacheLoaderReceiver;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME of the app's private files into a new map, registers it under
 * that name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */

public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // ERROR is the default, so a null or empty filename, an unreadable file or malformed JSON
        // (read turns it into an IOException) all report ERROR.
        String action = AudioCacheLoaderReceiver.ERROR;
        if (filename != null && filename.length() > 0) {
            try {
                // The map is registered only after a complete read, so a failed read registers
                // nothing.
                AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
                action = AudioCacheLoaderReceiver.LOADED;
            }
            catch (FileNotFoundException e) {
                action = AudioCacheLoaderReceiver.FILE_NOT_FOUND;
            }
            catch (IOException e) {
                // Reported as ERROR.
            }
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        result.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
