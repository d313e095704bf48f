package com.garvevik.chickadee;

/**
 * Marks a listener of cache items. AudioCacheService implements it; nothing calls through it.
 */

public interface ItemListener
{
}
