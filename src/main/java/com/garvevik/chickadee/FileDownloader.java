/*
 * Runs HTTP downloads on the IntentService worker thread, one queued request at a time, and
 * answers each with local broadcasts that carry the request's extras back. onStartCommand runs on
 * the main thread first. It records cancel times per URI and stamps other requests with their
 * arrival time, and onHandleIntent and isCancelled compare those two values. The worker validates
 * the request and checks status and MIME type. It then streams the body into a ".part" file,
 * sending throttled PROGRESS broadcasts, and renames that file to TO_PATH on success. Results end
 * as DOWNLOADED, CANCELLED or ERROR.
 */
package com.garvevik.chickadee;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.garvevik.chickadee.AudioCacheService.FileDownloaderReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports through local
 * broadcasts. The file is written as TO_PATH + ".part" and renamed when complete, so a cancelled
 * or failed download leaves no partial file.
 */

public class FileDownloader extends IntentService
{
    // Cancels the download of FROM_URI requested before TIMESTAMP.

    static final String ACTION_CANCEL = "com.garvevik.chickadee.FileDownloader.action.CANCEL";

    // The interval between PROGRESS broadcasts.

    private static final long PROGRESS_INTERVAL = 250;

    // The time of the latest cancel request by URI. Written on the main thread, read by the worker.

    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Cancels are handled here, on the main thread, since the worker may be busy downloading.
        // Every intent still goes to the worker, so that the service stops when its queue is done.
        if (intent != null) {
            // Wall-clock time is used for both cancel times and request stamps, so the two can be
            // compared. For example, a request stamped 1000 and a cancel at 1500 give 1500 >=
            // 1000, so it is cancelled. A later request stamped 2000 gives 1500 < 2000, so it
            // still runs.
            final long now = System.currentTimeMillis();
            final String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (ACTION_CANCEL.equals(intent.getAction())) {
                if (uri != null) {
                    cancelTimes.put(uri, intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, now));
                }
            }
            else if (!intent.hasExtra(AudioCacheService.EXTRA_TIMESTAMP)) {
                // A stamp the caller already set is kept.
                intent.putExtra(AudioCacheService.EXTRA_TIMESTAMP, now);
            }
        }
        // The superclass queues the intent for the worker, cancel intents included.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // A cancel was already recorded in onStartCommand, so the worker has nothing left to do
        // for it.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        final long requested = intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
        if (fromUri == null || toPath == null || toPath.length() == 0) {
            broadcast(result(intent, FileDownloaderReceiver.ERROR));
            return;
        }
        // Checking before connecting means a request cancelled while it waited in the queue never
        // touches the network.
        if (isCancelled(fromUri, requested)) {
            broadcast(result(intent, FileDownloaderReceiver.CANCELLED));
            return;
        }
        final File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            final URLConnection urlConnection = new URL(fromUri).openConnection();
            // A URI whose scheme does not give an HTTP connection (HTTPS connections are a
            // subclass) goes through the ERROR path like any other IOException.
            if (!(urlConnection instanceof HttpURLConnection)) {
                throw new IOException(getString(R.string.download_unsupported_uri, fromUri));
            }
            connection = (HttpURLConnection)urlConnection;
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            final String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            // Only 2xx codes are accepted.
            if (code < 200 || code >= 300) {
                throw new IOException(getString(R.string.download_http_error, code));
            }
            final String type = connection.getContentType();
            final List<String> unacceptable =
                    intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && unacceptable != null) {
                // Parameters are stripped before the case-insensitive comparison, so "audio/mpeg;
                // charset=x" is compared as "audio/mpeg".
                final String mimeType = type.split(";")[0].trim();
                for (final String refused : unacceptable) {
                    if (mimeType.equalsIgnoreCase(refused)) {
                        throw new IOException(getString(R.string.download_unacceptable_type, mimeType));
                    }
                }
            }
            // -1 when the server does not say.
            final long total = connection.getContentLength();
            // DOWNLOADING is sent only after the status and type checks have passed, just before
            // the body is read.
            broadcast(result(intent, FileDownloaderReceiver.DOWNLOADING));

            // Copy the body into the partial file, checking for a cancel between reads.

            part.getParentFile().mkdirs();
            long bytes = 0;
            boolean cancelled = false;
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(part);
            try {
                final byte[] buffer = new byte[8192];
                long lastProgress = 0;
                int count;
                // The cancel check comes after a read but before the write, so the chunk just read
                // is dropped.
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled(fromUri, requested)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    final long now = SystemClock.elapsedRealtime();
                    // The first chunk always reports, because lastProgress starts at 0. After
                    // that, with chunks arriving at 100, 200 and 400 ms, only the one at 400 ms is
                    // 250 ms or more past the last report, so it is the next one to broadcast.
                    if (lastProgress == 0 || now - lastProgress >= PROGRESS_INTERVAL) {
                        lastProgress = now;
                        broadcastProgress(intent, bytes, total);
                    }
                }
            }
            finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                // The partial file is removed, so a cancelled download leaves nothing at TO_PATH
                // or TO_PATH.part.
                part.delete();
                broadcast(result(intent, FileDownloaderReceiver.CANCELLED));
                return;
            }
            // This final report carries the full byte count, which the throttle may have held
            // back.
            broadcastProgress(intent, bytes, total);
            final File target = new File(toPath);
            // Any earlier file at toPath is removed so that the rename can take its place.
            target.delete();
            if (!part.renameTo(target)) {
                throw new IOException(getString(R.string.download_rename_error, toPath));
            }
            broadcast(result(intent, FileDownloaderReceiver.DOWNLOADED));
        }
        catch (IOException e) {
            // This also removes the ".part" file when the rename itself failed.
            part.delete();
            final String message = e.getMessage() != null ? e.getMessage() : e.toString();
            broadcast(result(intent, FileDownloaderReceiver.ERROR)
                    .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message));
        }
        finally {
            // This runs on every exit from the try, including the early return after a cancel.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // True when a cancel for the URI came at or after the time its download was requested.

    private boolean isCancelled(final String uri, final long requested)
    {
        // A URI's cancel time stays in the map, so it applies to every request for that URI
        // stamped at or before it.
        final Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && cancelTime >= requested;
    }

    // A broadcast that carries back the request's extras.

    private static Intent result(final Intent request, final String action)
    {
        // The DEFAULT category is added and the request's extras are copied, so a receiver can
        // tell which request a result belongs to.
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME,
                request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
                request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        // The autoplay PendingIntent is copied only when the request carried one.
        if (request.hasExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT)) {
            intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                    (PendingIntent)request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
        }
        return intent;
    }

    private void broadcastProgress(final Intent request, final long bytes, final long total)
    {
        // TOTAL_BYTES is -1 when the server gave no length.
        broadcast(result(request, FileDownloaderReceiver.PROGRESS)
                .putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, bytes)
                .putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total));
    }

    private void broadcast(final Intent intent)
    {
        // The broadcast stays inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
