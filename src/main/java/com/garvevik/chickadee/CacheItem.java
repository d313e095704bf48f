package com.garvevik.chickadee;

/**
 * The state that an AudioCacheMap keeps for one cached URI.
 */

public class CacheItem
{
    public enum Status
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    // The item returned for unknown keys. It is shared, so it must never be changed.

    private static final CacheItem EMPTY = new CacheItem();

    // True when the file at path holds the downloaded copy.

    public boolean downloaded;

    public Status status = Status.NONE;

    // The last segment of path: the name of the file in the cache directory.

    public String fileName = "";

    // The absolute path of the local copy, or "" when none was assigned.

    public String path = "";

    // A value kept for the caller (reset to 0 by the screen).

    public int value;

    public static CacheItem empty()
    {
        return EMPTY;
    }

    // Returns a copy of this item.

    CacheItem copy()
    {
        final CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.status = status;
        item.fileName = fileName;
        item.path = path;
        item.value = value;
        return item;
    }
}
