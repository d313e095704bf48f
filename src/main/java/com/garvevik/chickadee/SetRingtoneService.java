/*
 * Takes an AudioItem, an assets folder and a RingtoneManager type from the intent, copies the
 * item's sound into the matching public folder, registers the copy with the MediaStore and sets it
 * as the default sound of that type. onHandleIntent turns whatever setSound returns or throws into
 * one local broadcast. setSound picks the folder and checks the item, calls copy, then inserts the
 * MediaStore row and sets the default. copy reads from the assets or from a URL and deletes the
 * file again when the copy does not finish. Failure carries a string resource, so each checked
 * step reports its own message.
 */
package com.garvevik.chickadee;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the
 * MediaStore and makes it the default sound of that type. Reports the outcome with the local
 * broadcasts ACTION_RINGTONE_SET or ACTION_ERROR (category DEFAULT).
 */
public class SetRingtoneService extends IntentService
{
    public static final String EXTRA_AUDIO_ITEM = "com.garvevik.chickadee.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.garvevik.chickadee.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.garvevik.chickadee.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_RINGTONE_URI = "com.garvevik.chickadee.SetRingtoneService.RINGTONE_URI";
    public static final String EXTRA_ERROR_MESSAGE = "com.garvevik.chickadee.SetRingtoneService.ERROR_MESSAGE";
    public static final String ACTION_RINGTONE_SET = "com.garvevik.chickadee.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.garvevik.chickadee.SetRingtoneService.ERROR";

    /**
     * Used for both the connect and the read timeout of a remote copy. A server that stalls longer
     * than 15 seconds on either raises an IOException, which is reported with the copy error
     * message.
     */
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns before any work, so no broadcast is sent for it.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type reads as 0, which is none of TYPE_RINGTONE, TYPE_NOTIFICATION or
        // TYPE_ALARM, so setSound fails with ringtone_error_type.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        Intent result;
        // Each caught exception type maps to one fixed message, so every one of them still ends in
        // a broadcast. Any other exception leaves the method without one.
        try {
            Uri uri = setSound(item, folder, type);
            result = new Intent(ACTION_RINGTONE_SET);
            result.putExtra(EXTRA_RINGTONE_URI, uri.toString());
        } catch (Failure e) {
            result = new Intent(ACTION_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, getString(e.messageId));
        } catch (IOException e) {
            result = new Intent(ACTION_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.ringtone_error_copy));
        } catch (SecurityException e) {
            result = new Intent(ACTION_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.ringtone_error_permission));
        } catch (IllegalArgumentException e) {
            // ContentResolver.insert throws this for a URI no provider accepts.
            result = new Intent(ACTION_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.ringtone_error_media_store));
        }
        // An IntentFilter matches only if it lists every category of the intent, so receivers must
        // add CATEGORY_DEFAULT to their filter to get either broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The type is echoed on success and on error, so a listener can tell which kind of sound
        // the result is for.
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Does the work; returns the MediaStore URI that became the default sound of the type. */
    private Uri setSound(AudioItem item, String folder, int type) throws Failure, IOException {
        String directory;
        // The type is checked first, so a bad type is reported even when the item is also missing.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                throw new Failure(R.string.ringtone_error_type);
        }
        if (item == null || TextUtils.isEmpty(item.uri)) {
            throw new Failure(R.string.ringtone_error_no_item);
        }
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        if (TextUtils.isEmpty(fileName)) {
            throw new Failure(R.string.ringtone_error_no_item);
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs is tried only when the folder does not exist yet. If it fails, the IOException is
        // reported as a copy error.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // A file of the same name already in the folder is overwritten, because FileOutputStream
        // truncates it.
        File file = new File(dir, fileName);
        copy(item, folder, file);

        String path = file.getAbsolutePath();
        String mimeType = URLConnection.guessContentTypeFromName(fileName);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? fileName : item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Exactly one of the three flags is true, the one matching type, and IS_MUSIC is always
        // false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // getContentUriForPath picks the internal or external audio table from the path; when it
        // gives null, the external table is used.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        if (contentUri == null) {
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
        // A null row from the provider is reported with the same MediaStore message as the
        // IllegalArgumentException caught in onHandleIntent.
        Uri uri = getContentResolver().insert(contentUri, values);
        if (uri == null) {
            throw new Failure(R.string.ringtone_error_media_store);
        }
        // This writes a system setting. Without the permission it throws SecurityException, which
        // is reported with the permission message, while the copied file and the new MediaStore
        // row stay in place.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }

    /** Writes the item's sound to file: an ASSET from the assets at folder/uri, a REMOTE from its URL. */
    private void copy(AudioItem item, String folder, File file) throws Failure, IOException {
        InputStream in;
        // For an asset, folder and URI are joined with "/": folder "sfx" and uri "bell.mp3" open
        // "sfx/bell.mp3". An empty folder opens the URI as it stands.
        if (item.isAsset()) {
            in = getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        } else if (item.isCacheable()) {
            // For an HTTP URL, an error status makes getInputStream throw an IOException, so no
            // file is created for it.
            URLConnection connection = new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            in = connection.getInputStream();
        } else {
            // A live stream has no end to copy.
            throw new Failure(R.string.ringtone_error_live_stream);
        }
        // done becomes true only after the whole stream has been written and out has been closed.
        // Any exception before that leaves it false, so the partly written file is deleted.
        boolean done = false;
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // out is closed before done is set, so a failing close also counts as a failed
                // copy.
                out.close();
            }
            done = true;
        } finally {
            // The input stream is closed even when the FileOutputStream cannot be opened.
            in.close();
            if (!done) {
                file.delete();
            }
        }
    }

    /** A failed step, carrying the string resource of its message. */
    private static class Failure extends Exception {
        /**
         * The string resource that onHandleIntent passes to getString for the error broadcast.
         */
        final int messageId;

        Failure(int messageId) {
            this.messageId = messageId;
        }
    }
}
