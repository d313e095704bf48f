package com.garvevik.chickadee;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.garvevik.chickadee.AudioCacheService.AudioCacheSaverReceiver;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to that file in the app's private files, and
 * broadcasts SAVED, or ERROR when no map is registered under the name or the write fails.
 * It is started as a foreground service.
 */

public class AudioCacheSaver extends IntentService
{
    // The notification channel shared with AudioCacheService.

    private static final String CHANNEL_ID = "audio_cache";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        showForeground(this, R.id.audio_cache_save_notification, R.string.audio_cache_saving);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCache(filename);
        String action = AudioCacheSaverReceiver.ERROR;
        if (map != null) {
            try {
                map.write(this, filename);
                action = AudioCacheSaverReceiver.SAVED;
            }
            catch (IOException e) {
                // Reported as ERROR.
            }
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy()
    {
        // The queue is done, so the service leaves the foreground.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Makes a service started by startForegroundService a foreground service, with a quiet
     * notification on the audio cache channel, creating the channel when missing.
     */

    static void showForeground(final Service service, final int notificationId, final int titleId)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager manager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
            }
        }
        service.startForeground(notificationId, new NotificationCompat.Builder(service, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(titleId))
                .setOngoing(true)
                .build());
    }
}
