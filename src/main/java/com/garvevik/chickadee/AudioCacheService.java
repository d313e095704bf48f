package com.garvevik.chickadee;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.garvevik.chickadee.AudioCacheMap.DeleteListener;
import com.garvevik.chickadee.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements ItemListener
{
    // The default maximum number of items in the cache.

    private static final int DEFAULT_CACHE_SIZE = 1024;

    // The active caches.

    private static Map<String, AudioCacheMap> caches;

    // The local broadcast manager.

    LocalBroadcastManager broadcastManager;

    // The receiver for broadcasts from a FileDownloader.

    private FileDownloaderReceiver downloaderReceiver;

    // The receiver for broadcasts from an AudioCacheSaver.

    private AudioCacheSaverReceiver saverReceiver;

    // The receiver for broadcasts from an AudioCacheLoader.
    
    private AudioCacheLoaderReceiver loaderReceiver;

    // The receiver for broadcasts from an AudioCacheUpdater.

    private AudioCacheUpdaterReceiver updaterReceiver;

    // The current cache in use.

    AudioCacheMap cache;

    // The name of the current cache in use.

    String currentFilename = "";

    // The name of the file currently being saved to local storage.

    private String savingFilename;

    // The name of the file currently being loaded from local storage.

    private String loadingFilename;

    // The name of a queued file to be loaded from local storage.

    private String queuedLoadFilename = "";

    // An optional listener for status changes.

    private StatusCallback listener;

    // The timestamp of the last change to the cache.

    private long lastChangeTime;

    // The timestamp of the last save of the current cache, or 0 if never saved.

    private long lastSaveTime;

    // The timestamp of the start of the save in flight.

    private long saveStartTime;

    // The pending downloads.

    private Set<String> pendingDownloads;

    // The notification manager, used to inform the user of download progress.

    private NotificationManager notificationManager;

    // The notification builder.

    private NotificationCompat.Builder notificationBuilder;

    // The number of files currently being downloaded.

    private int activeDownloads;

    // Creates the service with an empty default cache.

    public AudioCacheService()
    {
    	super();
        // Field initializers run after super() and before this body, so fileDeleteListener is
        // already set here. The status listener is attached later in onCreate.
        cache = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        // A new binder is created for each bind.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Create the downloader notification channel.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelName = getString(R.string.audio_manager_notification_channel);
            final int importance = NotificationManager.IMPORTANCE_LOW;
            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    channelName,
                    importance);
            // Low importance, hidden on the lock screen, and no badge, lights or vibration, so
            // progress updates stay quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Keeps a map created in the constructor. It is replaced only when missing or when it is
        // the shared EMPTY map, which must not receive listeners.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);
        }
        // Without this listener, status changes would neither mark the cache as changed nor be
        // broadcast.
        cache.statusListener = statusListener;

        // Listen for broadcasts from the FileDownloader instances that handle file downloads,
        // and register the receiver with the broadcast manager.

        if (downloaderReceiver == null) {
            final IntentFilter downloaderFilter = new IntentFilter(FileDownloaderReceiver.DOWNLOADED);
            downloaderFilter.addAction(FileDownloaderReceiver.DOWNLOADING);
            downloaderFilter.addAction(FileDownloaderReceiver.PROGRESS);
            downloaderFilter.addAction(FileDownloaderReceiver.CANCELLED);
            downloaderFilter.addAction(FileDownloaderReceiver.ERROR);
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        // Listen for broadcasts from the AudioCacheSaver instances that save the cache to
        // local storage, and register the receiver with the broadcast manager.

        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter(AudioCacheSaverReceiver.SAVED);
            saverFilter.addAction(AudioCacheSaverReceiver.CANCELLED);
            saverFilter.addAction(AudioCacheSaverReceiver.ERROR);
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // An empty name means no save is in flight.
                savingFilename = "";
            }
        }

        // Listen for broadcasts from the AudioCacheLoader instances that load the cache from
        // local storage, and register the receiver with the broadcast manager.

        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter(AudioCacheLoaderReceiver.LOADED);
            loaderFilter.addAction(AudioCacheLoaderReceiver.FILE_NOT_FOUND);
            loaderFilter.addAction(AudioCacheLoaderReceiver.CANCELLED);
            loaderFilter.addAction(AudioCacheLoaderReceiver.ERROR);
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        // Listen for broadcasts from the AudioCacheUpdater instances that write file metadata to
        // local storage, and register the receiver with the broadcast manager.

        if (updaterReceiver == null) {
            final IntentFilter updaterFilter = new IntentFilter(AudioCacheUpdaterReceiver.SAVED);
            updaterFilter.addAction(AudioCacheUpdaterReceiver.CANCELLED);
            updaterFilter.addAction(AudioCacheUpdaterReceiver.ERROR);
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after the receivers are unregistered, so this instance never sees the save result.
        // It must run before cache is nulled, because startSave needs a map.
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        final String action = intent.getAction();
        // Expects a non-null intent carrying an action. Unknown actions do nothing.
        if (action.equals(ACTION_START)) {

            // Nothing to do beyond starting the service.

        }
        else if (action.equals(ACTION_SAVE_CACHE)) {

            // Save the current cache to local storage.

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing name falls back to the current cache name. If both are empty,
            // nothing is saved.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            final boolean ifChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With EXTRA_ONLY_IF_CHANGED set, the save is skipped unless a change came after the
            // last save.
            if (!ifChanged || hasUnsavedChanges()) {
                save(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {

            // Load a cache from local storage.

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback as for saves. An empty result makes startLoad do nothing.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoad(filename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            final String sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            final PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(sourceUri, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            deleteItem(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // After being killed, the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(final Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(final Intent intent)
    {
        // Returning true makes the system call onRebind for later binds.
        return true;
    }

    // The default size of the cache.

    static int defaultCacheSize()
    {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Sets the current cache.
     */

    final void selectCache(final String cacheName, final boolean save)
    {
        // An unregistered name gets a fresh empty map, registered at once, that becomes current
        // immediately. The loader fills it later. The LOADED broadcast calls back into
        // selectCache, which then finds it registered.
        final AudioCacheMap newCache = getCache(cacheName);
        if (newCache == null) {
            cache = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);
            cache.statusListener = statusListener;
            registerCache(cacheName, cache);
            startLoad(cacheName);
        }
        else {
            newCache.deleteListener = fileDeleteListener;
            newCache.statusListener = statusListener;
            // Only when save is true and the maps differ do the previous current map's entries
            // carry over into the selected one.
            if (save && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        currentFilename = cacheName;
    }

    /**
     * Registers a cache by name.
     */

    public static void registerCache(final String cacheName, final AudioCacheMap newCache)
    {
        // Null or empty names are ignored. A null map removes the name. The table is static and
        // concurrent, so it outlives a single service instance and is shared with the saver and
        // loader.
        if (cacheName != null && cacheName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (caches != null) {
                if (newCache != null) {
                    caches.put(cacheName, newCache);
                }
                else {
                    caches.remove(cacheName);
                }
            }
        }
    }

    /**
     * Retrieves a cache by name.
     */

    public static AudioCacheMap getCache(final String cacheName)
    {
        AudioCacheMap map = null;
        if (cacheName != null && cacheName.length() > 0) {
            if (caches != null) {
                map = caches.get(cacheName);
            }
        }
        return map;
    }

    /**
     * Determines if a cache file has been recorded as not found.
     */

    static boolean isMarkedNotFound(final Context context, final String filename)
    {
        // filename must be non-null. Flags are stored in the private preferences file
        // "AudioCacheService" under "notfound_" plus the name.
        final int length = filename.length();
        boolean notFound = false;
        if (length > 0) {
            final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Records that a cache file was not found, so that it is not requested again.
     */

    private static void markNotFound(final Context context, final String filename)
    {
        // Written with apply(), so the flag is stored asynchronously.
        if (filename != null && filename.length() > 0) {
            final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the cache if it has unsaved changes.
     */

    private void saveIfChanged()
    {
        // Saves under currentFilename. With no current name, startSave does nothing.
        if (hasUnsavedChanges()) {
            startSave(currentFilename, cache);
        }
    }

    /**
     * Starts an intent service which saves a cache to local storage.
     */

    private void startSave(final String filename, final AudioCacheMap map)
    {
        // Saves need a non-empty name and a map. A second request for the same name is ignored
        // while savingFilename holds it. The saver receiver clears savingFilename on SAVED,
        // CANCELLED or ERROR.
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFilename)) {
                final Context context = this;
                final Intent intent = new Intent(context, AudioCacheSaver.class);
                // The saver receives only the file name, so the map must be reachable through
                // getCache under that name.
                registerCache(filename, map);   // make sure the cache is registered with the given name
                intent.putExtra(EXTRA_FILENAME, filename);
                savingFilename = filename;
                saveStartTime = System.currentTimeMillis();
                // Started as a foreground service. On Android O and later, the saver must then
                // call startForeground itself within the system's time limit.
                ContextCompat.startForegroundService(context, intent);
            }
        }
    }

    /**
     * Starts an intent service which saves the current cache to local storage.
     */

    final void save(final String filename)
    {
        startSave(filename, cache);
    }

    /**
     * Starts an intent service which loads a cache from local storage.
     */

    final void startLoad(final String filename)
    {
        // A repeated load of the same name is ignored until the loader receiver clears
        // loadingFilename. A queued load for this name is treated as started.
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                final Context context = this;
                final Intent intent = new Intent(context, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                loadingFilename = filename;
                context.startService(intent);
                if (filename.equals(queuedLoadFilename)) {
                    queuedLoadFilename = "";
                }
            }
        }
    }

    /**
     * Determines if the cache has unsaved changes.
     */

    private boolean hasUnsavedChanges()
    {
        // Both times start at 0, so a new service reports no unsaved changes. lastChangeTime is
        // set by status changes and by completed loads.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Cleans up after a file is deleted internally.
     */

    private final DeleteListener fileDeleteListener = new DeleteListener() {

        public final void onFileDeleted(final String fileName, final String filePath, final boolean success) {
            if (success) {
                broadcastDeleted(fileName, filePath);
            }
            else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Responds to an item status change.
     */

    private final StatusCallback statusListener = new StatusCallback() {

        // Every status change marks the cache as changed and broadcasts the key together with the
        // status name.
        public final void onStatusChanged(final String key, final Status status) {
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Broadcasts the complete loading of a cache from local storage.
     */

    final void broadcastLoaded(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts the save of a cache to local storage.
     */

    private void broadcastSaved(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts the start of a file download.
     */

    private void broadcastDownloading(final String sourceUri, final String localPath)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, sourceUri);
        intent.putExtra(EXTRA_TO_PATH, localPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts the completion of a file download.
     */

    final void broadcastDownloaded(final String sourceUri, final String localPath)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, sourceUri);
        intent.putExtra(EXTRA_TO_PATH, localPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts the deletion of a downloaded item.
     */

    final void broadcastDeleted(final String sourceUri, final String localPath)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, sourceUri);
        intent.putExtra(EXTRA_TO_PATH, localPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts the cancellation of a file operation.
     */

    final void broadcastCancelled(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a requested file is already in the cache.
     */

    private void broadcastAlreadyInCache(final String sourceUri, final String localPath)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, sourceUri);
        intent.putExtra(EXTRA_TO_PATH, localPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an AudioCacheService error.
     */

    final void broadcastError()
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an AudioCacheService error.
     */

    final void broadcastErrorMessage(final String filename, final String message)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, filename);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setItemValue(final String key, final int value)
    {
        if (cache != null) {
            cache.setValue(key, value);
        }
    }

    public final void setItemValue(final String key, final int value, final Status status)
    {
        if (cache != null) {
            cache.setValue(key, value, status);
        }
    }

    public final void setItemStatus(final String key, final Status status)
    {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setItemFlag(final String key, final boolean flag)
    {
        if (cache != null) {
            cache.setFlag(key, flag);
        }
    }

    public final CacheItem getItem(final String key)
    {
        CacheItem item;
        if (cache != null) {
            item = cache.getItem(key);
        }
        else {
            item = CacheItem.empty();
        }
        return item;
    }

    public final boolean hasItem(final String key)
    {
        boolean has = false;
        if (cache != null) {
            has = cache.hasItem(key);
        }
        return has;
    }

    public final boolean isCached(final String key)
    {
        boolean cached = false;
        if (cache != null) {
            cached = cache.isCached(key);
        }
        return cached;
    }

    public final String getItemPath(final String key)
    {
        String path = "";
        if (cache != null) {
            path = cache.getPath(key);
        }
        return path;
    }

    public final String getItemFileName(final String key)
    {
        String filename = "";
        if (cache != null) {
            filename = cache.getFileName(key);
        }
        return filename;
    }

    public final String getCacheDirectory()
    {
        String dir = "";
        if (cache != null) {
            dir = cache.getDirectory();
        }
        return dir;
    }

    // The path of a file of the given name in the cache directory.

    public final String getFilePath(final String fileName)
    {
        return new File(getCacheDirectory(), fileName).getPath();
    }

    /**
     * Returns true when a download is already pending, already cached with its file present, or
     * newly started. Returns false for a null or empty URI, or when storage is not writable.
     */
    public final boolean download(final String sourceUri, final boolean overwrite,
                                  final boolean autoplay, final PendingIntent pendingIntent)
    {
        // If a download of the given file is already pending, just exit.

        if (isPendingDownload(sourceUri)) {
            return true;
        }

        // If the given file is in the cache, and it has been downloaded,
        // then mark it as ready and report that it is already in the cache.

        if (cache != null && sourceUri != null && sourceUri.length() > 0) {

            // A cached item is reused only if its file still exists. A missing file falls through
            // and is downloaded again.
            if (!overwrite && cache.isCached(sourceUri)) {
                final String localPath = cache.getPath(sourceUri);
                final File audioFile = new File(localPath);
                if (audioFile.exists()) {
                    cache.setStatus(sourceUri, Status.READY);
                    broadcastAlreadyInCache(sourceUri, localPath);
                    return true;
                }
            }

            if (StorageState.isWritable()) {

                // Request audio content types in the HTTP Accept header.

                final String acceptType = "audio/*";

                // Queue the download.

                cache.setStatus(sourceUri, Status.QUEUED);

                // Make sure the directory exists.

                final File outputDir = new File(cache.getDirectory());
                // mkdirs also returns false when the directory already exists, so its result is
                // not a failure signal.
                outputDir.mkdirs();
                final String localPath = cache.generatePath(sourceUri);
                cache.setPath(sourceUri, localPath);
                final Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra(EXTRA_FROM_URI, sourceUri);
                downloader.putExtra(EXTRA_TO_PATH, cache.getPath(sourceUri));
                downloader.putExtra(EXTRA_ACCEPT_HEADER, acceptType);
                downloader.putExtra(EXTRA_AUTOPLAY, autoplay);
                downloader.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                downloader.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (pendingIntent != null) {
                    downloader.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
                }
                downloader.putExtra(EXTRA_OVERWRITE, false);

                final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloader.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

                // Force the foreground service.

                final NotificationCompat.Builder builder = getNotificationBuilder().setContentText("");
                final Notification notification = builder.build();
                // The service becomes foreground, with empty progress text, only when a download
                // is started: each start is counted down again by the download's result.
                showForeground(notification);
                startService(downloader);
                // Recorded as pending after the downloader starts. The DOWNLOADING broadcast adds
                // it again, which is harmless in a set.
                addPendingDownload(sourceUri);
                return true;
            }
        }
        return false;
    }

    public final boolean queueDownload(final String sourceUri)
    {
        final boolean overwrite = false;
        final boolean autoplay = false;
        return download(sourceUri, overwrite, autoplay, null);
    }

    /**
     * Returns true for any cached item, even if no deletion is needed. Deletion of an existing
     * file is asynchronous. A missing file resets the item at once, without a DELETED broadcast.
     */
    public final boolean deleteItem(final String sourceUri)
    {
        if (cache != null && sourceUri != null && sourceUri.length() > 0 && StorageState.isWritable()) {

            if (cache.isCached(sourceUri)) {
                final String path = cache.getPath(sourceUri);
                if (path != null && path.length() > 0) {
                    final File f = new File(path);
                    if (f.exists()) {
                        final DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.Callback() {

                            @Override
                            public void onDeleted(boolean success) {
                                if (success) {
                                    // Reads the cache field when the deletion finishes, which may
                                    // be a different map than the one current when the task
                                    // started, or null once the service is destroyed.
                                    if (cache != null) {
                                        cache.setFlag(sourceUri, false);
                                        cache.setStatus(sourceUri, Status.READY);
                                    }
                                    broadcastDeleted(sourceUri, path);
                                }
                                else {
                                    broadcastErrorMessage(sourceUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    }
                    else {
                        cache.setFlag(sourceUri, false);
                        cache.setStatus(sourceUri, Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    final boolean isPendingDownload(final String sourceUri)
    {
        boolean isPending = false;
        if (pendingDownloads != null && sourceUri != null) {
            isPending = pendingDownloads.contains(sourceUri);
        }
        return isPending;
    }

    /**
     * Adds a new entry to the set of pending downloads.
     */

    private void addPendingDownload(final String sourceUri)
    {
        // Created on demand. Other code resets it to null when it empties, so every reader checks
        // for null.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(sourceUri);
    }

    /**
     * Gets a lazily-loaded notification builder for use with startForeground().
     */

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // A single builder is shared by download() and the PROGRESS branch, which each overwrite
        // its content text. "audio_cache" must match the channel created in onCreate.
        if (notificationBuilder == null) {

            // Create the notification builder, specifying the service
            // notification channel ID on Android O and higher.

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Shows a progress notification when downloading files.
     */

    private void showForeground(final Notification notification)
    {
        // Every call counts one more active download. DOWNLOADED, CANCELLED and ERROR from the
        // downloader, and the updater results, each count one back down. stopForeground runs only
        // when the count reaches 0.
        activeDownloads++;
        // The progress updates in the PROGRESS branch reuse this notification id, so they replace
        // the foreground notification instead of adding another.
        startForeground(R.id.audio_download_notification, notification);
    }

    // The public actions that can be requested when using the service.

    public static final String ACTION_START =         "com.garvevik.chickadee.AudioCache.action.START";
    public static final String ACTION_SET_ITEM =      "com.garvevik.chickadee.AudioCache.action.SET_ITEM";
    public static final String ACTION_SAVE_CACHE =    "com.garvevik.chickadee.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE =    "com.garvevik.chickadee.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_DOWNLOAD =      "com.garvevik.chickadee.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE =        "com.garvevik.chickadee.AudioCache.action.DELETE";

    // The broadcasts sent by the service.

    public static final String BROADCAST_STATUS_CHANGE =    "com.garvevik.chickadee.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADING =      "com.garvevik.chickadee.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED =       "com.garvevik.chickadee.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.garvevik.chickadee.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED =          "com.garvevik.chickadee.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_LOADED =           "com.garvevik.chickadee.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED =            "com.garvevik.chickadee.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED =        "com.garvevik.chickadee.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR =            "com.garvevik.chickadee.AudioCache.broadcast.ERROR";

    // The public extras that can be retrieved from broadcasts sent by the service.

    public static final String EXTRA_FILENAME =       "com.garvevik.chickadee.extra.FILENAME";
    public static final String EXTRA_STATUS =         "com.garvevik.chickadee.extra.STATUS";
    public static final String EXTRA_FILE =           "com.garvevik.chickadee.extra.FILE";
    public static final String EXTRA_ONLY_IF_CHANGED ="com.garvevik.chickadee.extra.ONLY_IF_CHANGED";

    public static final String EXTRA_FROM_URI =       "com.garvevik.chickadee.extra.FROM_URI";
    public static final String EXTRA_TO_PATH =        "com.garvevik.chickadee.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER =  "com.garvevik.chickadee.extra.ACCEPT_HEADER";
    public static final String EXTRA_OVERWRITE =      "com.garvevik.chickadee.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY =       "com.garvevik.chickadee.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT ="com.garvevik.chickadee.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.garvevik.chickadee.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_TIMESTAMP =      "com.garvevik.chickadee.extra.TIMESTAMP";

    public static final String EXTRA_PROGRESS_BYTES = "com.garvevik.chickadee.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES =    "com.garvevik.chickadee.extra.TOTAL_BYTES";

    public static final String EXTRA_ERROR_MESSAGE =  "com.garvevik.chickadee.extra.ERROR_MESSAGE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.garvevik.chickadee.extra.UNACCEPTABLE_MIME_TYPES";

    public static final String EXTRA_KEY =            "com.garvevik.chickadee.extra.KEY";
    public static final String EXTRA_PATH =           "com.garvevik.chickadee.extra.PATH";
    public static final String EXTRA_MERGE_AND_DELETE = "com.garvevik.chickadee.extra.MERGE_AND_DELETE";

    /**
     * A BroadcastReceiver which responds to messages from a FileDownloader about
     * the status of the file download request.
     */

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public FileDownloaderReceiver()
        {
        }

        // The private broadcasts that are received from the FileDownloader.

        static final String DOWNLOADING = "com.garvevik.chickadee.FileDownloader.broadcast.DOWNLOADING";
        static final String DOWNLOADED =  "com.garvevik.chickadee.FileDownloader.broadcast.DOWNLOADED";
        static final String PROGRESS =    "com.garvevik.chickadee.FileDownloader.broadcast.PROGRESS";
        static final String CANCELLED =   "com.garvevik.chickadee.FileDownloader.broadcast.CANCELLED";
        static final String ERROR =       "com.garvevik.chickadee.FileDownloader.broadcast.ERROR";

        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            // Determine if the download is for the currently selected cache.

            final String filenameExtra = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A download is matched to a cache by name, not by object. A download started under
            // one cache that finishes after another cache was selected counts as non-current.
            final boolean isCurrentCache = filenameExtra != null && filenameExtra.equals(currentFilename);

            // A file download is in progress.
            // Set the status of the relevant item.

            if (DOWNLOADING.equals(action)) {
                final String sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (sourceUri != null && sourceUri.length() > 0) {
                    // Relies on cache being non-null while receivers are registered. onDestroy
                    // unregisters them before clearing cache.
                    if (isCurrentCache || cache.hasItem(sourceUri)) {
                        final String localPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(sourceUri, Status.DOWNLOADING);

                        // Add the file to the set of pending downloads.

                        addPendingDownload(sourceUri);
                        broadcastDownloading(sourceUri, localPath);
                    }
                }
            }

            // A file download has completed.
            // If the download was for the currently selected cache or a known item,
            // then mark the item as DOWNLOADED and broadcast the DOWNLOADED result.
            // If the downloaded file is not associated with the current cache,
            // then update the relevant item in the file containing metadata
            // for the non-current cache.

            if (DOWNLOADED.equals(action)) {
                final String sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (sourceUri != null && sourceUri.length() > 0) {
                    if (isCurrentCache || cache.hasItem(sourceUri)) {
                        final String localPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setFlag(sourceUri, true);
                        cache.setStatus(sourceUri, Status.DOWNLOADED);

                        // Trigger playback if requested by the player.

                        final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        // Playback is triggered only when the original request asked for it. A
                        // cancelled PendingIntent is ignored.
                        // A download of another cache is played and reported by the updater's SAVED
                        // result instead.
                        if (autoplay && isCurrentCache) {
                            final PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            try {
                                if (pendingIntent != null) {
                                    pendingIntent.send();
                                }
                            }
                            catch (PendingIntent.CanceledException e) {}
                        }

                        // Only release the foreground service if the download belongs to the
                        // current cache or is tracked in the set of pending downloads.

                        boolean removeFromPending = isCurrentCache || isPendingDownload(sourceUri);

                        // Remove the file from the set of pending downloads.

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(sourceUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast the completion of this file download.

                        if (isCurrentCache) {
                            broadcastDownloaded(sourceUri, localPath);
                        }

                        // Shut down the foreground service if no more files remain pending download.

                        if (removeFromPending) {
                            // Each decrement balances one showForeground call. The count is
                            // clamped at 0, and the foreground state ends only when no download
                            // remains.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // For a download belonging to another cache, update that cache's
                    // saved metadata via an AudioCacheUpdater.

                    if (!isCurrentCache) {
                        final String localPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filenameExtra != null && filenameExtra.length() > 0 &&
                                sourceUri != null && sourceUri.length() > 0 &&
                                localPath != null && localPath.length() > 0) {

                            final Intent updateIntent = new Intent("com.garvevik.chickadee.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                final Bundle extras = intent.getExtras();
                                // All downloader extras are copied, including EXTRA_AUTOPLAY and
                                // EXTRA_AUTOPLAY_INTENT. This lets the updater's SAVED result
                                // trigger playback after the metadata is written.
                                updateIntent.putExtras(extras);
                            }
                            updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filenameExtra);
                            updateIntent.putExtra(EXTRA_KEY, sourceUri);
                            updateIntent.putExtra(EXTRA_PATH, localPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            // Download progress has been made.

            else if (PROGRESS.equals(action)) {

                // Update the progress notification.

                final String sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (sourceUri != null && sourceUri.length() > 0) {
                    if (isCurrentCache || cache.hasItem(sourceUri)) {
                        final long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        final long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        final String localPath = intent.getStringExtra(EXTRA_TO_PATH);
                        String filename = "";
                        if (localPath != null) {
                            // Keeps the text after the last '/' or, failing that, the last '\\'.
                            // For example, "/x/y/a.mp3" becomes "a.mp3". A path with neither
                            // separator is used whole.
                            int start = localPath.lastIndexOf('/');
                            if (start < 0) {
                                start = localPath.lastIndexOf('\\');
                            }
                            if (start >= 0) {
                                filename = localPath.substring(start + 1);
                            }
                            else {
                                filename = localPath;
                            }
                        }
                        // Byte counts are cast to int, so sizes above 2^31-1 bytes do not fit the
                        // progress bar.
                        NotificationCompat.Builder notificationBuilder = getNotificationBuilder().setContentText(filename)
                                .setProgress((int)totalBytes, (int)progressBytes, false);
                        final Notification notification = notificationBuilder.build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // A file download has been cancelled.
            // Set the download status of the relevant item as appropriate.

            else if (CANCELLED.equals(action)) {
                final String sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (sourceUri != null && sourceUri.length() > 0) {
                    if (isCurrentCache || cache.hasItem(sourceUri)) {
                        cache.setStatus(sourceUri, Status.CANCELLED);
                    }
                    // For an item not in the current cache and not pending, only the status
                    // changes. The download count is left untouched.
                    if (!isCurrentCache && !isPendingDownload(sourceUri)) {

                        // Don't do anything else if the file does not belong to the current cache
                        // and is not currently being downloaded.

                        return;
                    }

                    // Remove the file from the set of pending downloads.

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(sourceUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Shut down the foreground service if no more files remain pending download.

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            // A file download error has occurred.
            // Set the download status of the relevant item as appropriate.

            else if (ERROR.equals(action)) {
                final String sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (sourceUri != null && sourceUri.length() > 0) {
                    if (isCurrentCache || cache.hasItem(sourceUri)) {
                        cache.setStatus(sourceUri, Status.ERROR);

                        // Broadcast the error to other parts of the application,
                        // passing the given error message if one is available.

                        final String errorString = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorString != null && errorString.length() > 0) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorString);
                            errorIntent.putExtra(EXTRA_FILE, sourceUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }
                    }

                    // As with CANCELLED, the download count is only adjusted for current-cache
                    // or pending downloads.
                    if (!isCurrentCache && !isPendingDownload(sourceUri)) {

                        // Don't do anything else if the file does not belong to the current cache
                        // and is not currently being downloaded.

                        return;
                    }

                    // Remove the file from the set of pending downloads.

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(sourceUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Shut down the foreground service if no more files remain pending download.

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * A BroadcastReceiver which responds to messages from an AudioCacheSaver about
     * the status of saving the cache to local storage.
     */

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        public AudioCacheSaverReceiver()
        {
        }

        // The broadcasts that are received from the AudioCacheSaver.

        static final String SAVED =      "com.garvevik.chickadee.AudioCacheSaver.broadcast.SAVED";
        static final String CANCELLED =  "com.garvevik.chickadee.AudioCacheSaver.broadcast.CANCELLED";
        static final String ERROR =      "com.garvevik.chickadee.AudioCacheSaver.broadcast.ERROR";

        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            // The cache has been saved to local storage.

            if (SAVED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Results are accepted only for the save in flight. Results for any other name are
                // ignored, and savingFilename stays set until the matching result arrives.
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime is the time the save started, so a change made while it ran
                    // is still unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    // A load waiting on this save starts only once the save has finished, been
                    // cancelled or failed. That way the load never reads a file while it is being
                    // written.
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {

                        // Start the next load now that the most recent save operation is finished.

                        startLoad(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }

            // The cache save has been cancelled.

            else if (CANCELLED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {

                        // Start the next load now that a save operation has been cancelled.

                        startLoad(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }

            // A save error occurred.

            else if (ERROR.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {

                        // Start the next load now that a save operation has encountered an error.

                        startLoad(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * A BroadcastReceiver which responds to messages from an AudioCacheLoader about
     * the status of loading the cache from local storage.
     */

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        public AudioCacheLoaderReceiver()
        {
        }

        // The broadcasts that are received from the AudioCacheLoader.

        static final String LOADED =       "com.garvevik.chickadee.AudioCacheLoader.broadcast.LOADED";
        static final String FILE_NOT_FOUND="com.garvevik.chickadee.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        static final String CANCELLED =    "com.garvevik.chickadee.AudioCacheLoader.broadcast.CANCELLED";
        static final String ERROR =        "com.garvevik.chickadee.AudioCacheLoader.broadcast.ERROR";

        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if (LOADED.equals(action)) {

                // If the loaded file was requested for merging into the current cache,
                // then merge it, delete the file and broadcast the completion of the load.
                // If the file was requested for selection as the current cache,
                // then select it and broadcast the completion of the load.

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean doBroadcast = false;
                    final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    // A merge load folds the current in-memory entries into the loaded map. That
                    // map then becomes current under currentFilename. Its own file is deleted and
                    // its name is unregistered, so the data survives only under the current name.
                    if (mergeAndDelete) {
                        if (!filename.equals(currentFilename)) {
                            final AudioCacheMap loadedCache = AudioCacheService.getCache(filename);
                            if (loadedCache != null) {
                                loadedCache.deleteListener = fileDeleteListener;
                                loadedCache.statusListener = statusListener;
                                if (loadedCache != cache && cache != null) {
                                    loadedCache.mergeFrom(cache);
                                }
                                cache = loadedCache;

                                // Register the merged cache under the current name.

                                AudioCacheService.registerCache(currentFilename, cache);
                                final File f = getFileStreamPath(filename);
                                final String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    final DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.Callback() {

                                        @Override
                                        public void onDeleted(boolean success) {
                                            // The result of deleting the merged file is ignored.
                                        }
                                    });
                                    task.execute(path);
                                }
                                // The merged name is marked not found even when its file was
                                // already gone. Later merge requests can then skip it.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (caches != null) {
                                        caches.remove(filename);
                                    }
                                }
                                doBroadcast = true;
                            }
                        }
                    }
                    else {
                        // A plain load is applied only if its name is still the current cache. A
                        // load that finishes after another cache was selected is dropped without a
                        // broadcast.
                        if (filename.equals(currentFilename)) {
                            // With save set to true, entries already in the previous current map
                            // are merged into the loaded one. When selectCache already registered
                            // this same map before loading, no merge happens.
                            selectCache(filename, true);
                            if (filename.equals(queuedLoadFilename)) {
                                queuedLoadFilename = "";
                            }

                            // Broadcast the completion of the load to the player.

                            doBroadcast = true;
                            loadingFilename = "";
                        }
                        else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                    if (doBroadcast) {
                        // A load counts as a change, so the next saveIfChanged writes the merged
                        // or selected result back to storage.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
            }

            // The file requested for load by an AudioCacheLoader was not found, indicating that
            // the cache has not been saved to local storage.

            else if (FILE_NOT_FOUND.equals(action)) {

                // Broadcast an error if the missing file was being loaded.

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing file requested for a merge is remembered so it is not requested again.
                // No error is broadcast for it.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {

                    // If the file was requested for a merge operation,
                    // then remember that the file does not exist so that it is not requested
                    // again.

                    markNotFound(AudioCacheService.this, filename);

                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }

            // The load has been cancelled.

            else if (CANCELLED.equals(action)) {

                // If the cancelled load was for the current cache, then broadcast indicating so.

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            // An error occurred attempting to load the cache.

            else if (ERROR.equals(action)) {

                // Broadcast the error unless the load was part of a merge.

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge loads are not broadcast.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)
                        && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * A BroadcastReceiver which responds to messages from an AudioCacheUpdater about
     * the status of changes to the saved metadata of a cache.
     */

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        public AudioCacheUpdaterReceiver()
        {
        }

        // The broadcasts that are received from the AudioCacheUpdater.

        static final String SAVED =      "com.garvevik.chickadee.AudioCacheUpdater.broadcast.SAVED";
        static final String CANCELLED =  "com.garvevik.chickadee.AudioCacheUpdater.broadcast.CANCELLED";
        static final String ERROR =      "com.garvevik.chickadee.AudioCacheUpdater.broadcast.ERROR";

        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            // The metadata of a cache was updated.

            if (SAVED.equals(action)) {
                final String sourceUri = intent.getStringExtra(EXTRA_KEY);
                if (sourceUri != null && sourceUri.length() > 0) {
                    final String localPath = intent.getStringExtra(EXTRA_PATH);
                    final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // Playback for downloads of non-current caches starts here, once their
                    // metadata is stored.
                    if (autoplay) {
                        final PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        try {
                            if (pendingIntent != null) {
                                pendingIntent.send();
                            }
                        }
                        catch (PendingIntent.CanceledException e) {
                        }
                    }
                    // A pending download finishes its accounting here, after its metadata was
                    // written. Otherwise only the DOWNLOADED broadcast is sent.
                    if (isPendingDownload(sourceUri)) {

                        // If the file is in the set of pending downloads,
                        // then remove the file from the set of pending downloads.

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(sourceUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast the completion of this file download.

                        broadcastDownloaded(sourceUri, localPath);

                        // Shut down the foreground service if no more files remain pending download.

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(sourceUri, localPath);
                    }
                }
            }

            // The metadata update has been cancelled.

            else if (CANCELLED.equals(action)) {
                final String sourceUri = intent.getStringExtra(EXTRA_KEY);
                if (sourceUri != null && sourceUri.length() > 0) {
                    // Only pending downloads affect the download count. Other cancelled updates
                    // are ignored.
                    if (isPendingDownload(sourceUri)) {

                        // Remove the file from the set of pending downloads.

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(sourceUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Shut down the foreground service if no more files remain pending download.

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // A metadata update error occurred.

            else if (ERROR.equals(action)) {
                final String sourceUri = intent.getStringExtra(EXTRA_KEY);
                if (sourceUri != null && sourceUri.length() > 0) {
                    if (isPendingDownload(sourceUri)) {

                        // Remove the file from the set of pending downloads.

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(sourceUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Shut down the foreground service if no more files remain pending download.

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
