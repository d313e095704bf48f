package com.garvevik.chickadee;

/**
 * Told when the status of an item of an AudioCacheMap changes.
 */

public interface StatusCallback
{
    void onStatusChanged(String key, CacheItem.Status status);
}
