package com.garvevik.chickadee;

/** Marks work waiting on a dialog; the soundboard only keeps and clears a reference to one. */
public interface PendingTask {
}
