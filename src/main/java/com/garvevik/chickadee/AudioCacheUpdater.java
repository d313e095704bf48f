/*
 * Records a finished download in a saved audio cache, on the IntentService's single worker thread,
 * so requests are handled one at a time. It uses the map AudioCacheService already holds under the
 * filename, else reads the file, else starts a new map. After marking the entry it writes the
 * whole map back and broadcasts the result with the request's autoplay extras.
 */
package com.garvevik.chickadee;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.garvevik.chickadee.AudioCacheService.AudioCacheUpdaterReceiver;
import com.garvevik.chickadee.CacheItem.Status;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY downloaded at PATH in the cache saved as AUDIO_CACHE_FILENAME (the map registered
 * under that name, else the one in that file, else a new one) and writes it to that file. It
 * broadcasts SAVED or ERROR with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT. It is started as a
 * foreground service.
 */

public class AudioCacheUpdater extends IntentService
{
    static final String ACTION_SET_DOWNLOADED = "com.garvevik.chickadee.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // This runs on every start, before the intent is queued, so the notification is up while
        // work waits; onDestroy takes it down once the queue is empty.
        AudioCacheSaver.showForeground(this, R.id.audio_cache_update_notification, R.string.audio_cache_updating);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // Intents with any other action are dropped with no reply broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        final String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String action = AudioCacheUpdaterReceiver.ERROR;
        // All three extras must be non-empty. Otherwise nothing is written and ERROR is broadcast,
        // still echoing the key and path as they arrived, which may be null.
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.read(this, filename);
                    }
                    catch (FileNotFoundException e) {
                        // A missing file is not an error: the first download starts a new map of
                        // the default size. Other read failures, bad JSON included, reach the
                        // outer catch.
                        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                // setPath also sets the entry's file name to the last path segment, so
                // "/x/audio/ab12.mp3" gives "ab12.mp3".
                map.setPath(key, path);
                map.setFlag(key, true);
                map.setStatus(key, Status.DOWNLOADED);
                map.write(this, filename);
                action = AudioCacheUpdaterReceiver.SAVED;
            }
            catch (IOException e) {
                // Reported as ERROR.
            }
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_KEY, key);
        result.putExtra(AudioCacheService.EXTRA_PATH, path);
        result.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        // The reply carries the PendingIntent only when the request did.
        if (intent.hasExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT)) {
            result.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                    (PendingIntent)intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy()
    {
        stopForeground(true);
        super.onDestroy();
    }
}
