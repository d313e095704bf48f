package com.garvevik.chickadee;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.util.AtomicFile;

import com.garvevik.chickadee.CacheItem.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by key (a track's URI), holding at most maxSize entries. When a new entry
 * would exceed that, the least recently used entry is dropped and its downloaded file deleted.
 * The methods are synchronized, since the saver, loader and updater use maps on worker threads.
 */

public class AudioCacheMap
{
    public interface DeleteListener
    {
        // fileName is the dropped entry's key (its URI), as the service broadcasts it.
        void onFileDeleted(String fileName, String filePath, boolean success);
    }

    // A shared map that never keeps an entry.

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // The cache directory, below the external storage (no Context is needed to find it).

    private static final String DIRECTORY = "/Android/data/com.garvevik.chickadee/cache/audio";

    public DeleteListener deleteListener;

    public StatusCallback statusListener;

    private final int maxSize;

    // Access order: each get moves the entry to the end, so the first entry is the eldest.

    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(final int maxSize, final DeleteListener deleteListener)
    {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(final String key)
    {
        return items.containsKey(key);
    }

    // Returns the entry, or the shared empty item for an unknown key.

    public synchronized CacheItem getItem(final String key)
    {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized Status getStatus(final String key)
    {
        return getItem(key).status;
    }

    // True when the entry is downloaded and has a path.

    public synchronized boolean isCached(final String key)
    {
        final CacheItem item = getItem(key);
        return item.downloaded && item.path.length() > 0;
    }

    public synchronized String getPath(final String key)
    {
        return getItem(key).path;
    }

    public synchronized String getFileName(final String key)
    {
        return getItem(key).fileName;
    }

    public synchronized void setPath(final String key, final String path)
    {
        final CacheItem item = obtain(key);
        item.path = path != null ? path : "";
        item.fileName = item.path.substring(item.path.lastIndexOf('/') + 1);
    }

    // Sets whether the entry's file is downloaded.

    public synchronized void setFlag(final String key, final boolean downloaded)
    {
        obtain(key).downloaded = downloaded;
    }

    public synchronized void setValue(final String key, final int value)
    {
        obtain(key).value = value;
    }

    public void setValue(final String key, final int value, final Status status)
    {
        setValue(key, value);
        setStatus(key, status);
    }

    // Sets the status and tells statusListener when it changed (outside the lock).

    public void setStatus(final String key, final Status status)
    {
        final boolean changed;
        synchronized (this) {
            final CacheItem item = obtain(key);
            changed = item.status != status;
            item.status = status;
        }
        final StatusCallback listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public String getDirectory()
    {
        return Environment.getExternalStorageDirectory().getPath() + DIRECTORY;
    }

    /**
     * Returns a path in the cache directory for the URI: a hash of the URI, so the same URI always
     * gets the same file, followed by the extension of the URI's last path segment.
     */

    public String generatePath(final String uri)
    {
        // The last segment of the path only: a bare host name has no extension.
        String segment = Uri.parse(uri).getLastPathSegment();
        if (segment == null) {
            segment = "";
        }
        String extension = segment.substring(Math.max(segment.lastIndexOf('.'), 0));
        if (!extension.matches("\\.[A-Za-z0-9]{1,5}")) {
            extension = "";
        }
        final StringBuilder name = new StringBuilder();
        try {
            for (final byte b : MessageDigest.getInstance("MD5").digest(uri.getBytes("UTF-8"))) {
                name.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
            }
        }
        catch (NoSuchAlgorithmException | IOException e) {
            // Both are always available on Android.
            throw new IllegalStateException(e);
        }
        return getDirectory() + "/" + name + extension;
    }

    /**
     * Copies in the other map's entries that this map lacks, and those that the other map holds
     * downloaded while this one does not. Other entries keep this map's state.
     */

    public void mergeFrom(final AudioCacheMap other)
    {
        final Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (final Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                final CacheItem mine = items.get(entry.getKey());
                if (mine == null || (!mine.downloaded && entry.getValue().downloaded)) {
                    put(entry.getKey(), entry.getValue().copy());
                }
            }
        }
    }

    // Returns the entry for the key, adding a new one when missing. A null key gets a detached item.

    private CacheItem obtain(final String key)
    {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            if (key != null) {
                put(key, item);
            }
        }
        return item;
    }

    // Adds the entry, then drops the eldest entries beyond maxSize, deleting their downloaded files.

    private void put(final String key, final CacheItem item)
    {
        items.put(key, item);
        final Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > maxSize && iterator.hasNext()) {
            final Map.Entry<String, CacheItem> eldest = iterator.next();
            iterator.remove();
            final CacheItem dropped = eldest.getValue();
            if (dropped.downloaded && dropped.path.length() > 0) {
                final File file = new File(dropped.path);
                final boolean success = file.delete() || !file.exists();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(eldest.getKey(), dropped.path, success);
                }
            }
        }
    }

    // The entries as JSON, eldest first, so that reading them back keeps their order.

    synchronized String toJson() throws JSONException
    {
        final JSONArray array = new JSONArray();
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("downloaded", item.downloaded)
                    .put("status", item.status.name())
                    .put("path", item.path)
                    .put("value", item.value));
        }
        return new JSONObject().put("items", array).toString();
    }

    // Adds the entries of JSON written by toJson.

    synchronized void fromJson(final String json) throws JSONException
    {
        final JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            final JSONObject object = array.getJSONObject(i);
            final String key = object.getString("key");
            setPath(key, object.optString("path"));
            final CacheItem item = obtain(key);
            item.downloaded = object.optBoolean("downloaded");
            item.status = Status.valueOf(object.optString("status", Status.NONE.name()));
            item.value = object.optInt("value");
        }
    }

    /**
     * Reads the named file of the app's private files into a new map of the default size.
     * Throws FileNotFoundException when the file is missing.
     */

    static AudioCacheMap read(final Context context, final String fileName) throws IOException
    {
        final byte[] bytes = new AtomicFile(context.getFileStreamPath(fileName)).readFully();
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            map.fromJson(new String(bytes, "UTF-8"));
        }
        catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    // Writes this map to the named file of the app's private files, replacing it whole.

    void write(final Context context, final String fileName) throws IOException
    {
        final byte[] bytes;
        try {
            bytes = toJson().getBytes("UTF-8");
        }
        catch (JSONException e) {
            throw new IOException(e);
        }
        final AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
        final FileOutputStream out = file.startWrite();
        try {
            out.write(bytes);
            file.finishWrite(out);
        }
        catch (IOException e) {
            file.failWrite(out);
            throw e;
        }
    }
}
