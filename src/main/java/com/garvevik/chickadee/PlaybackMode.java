package com.garvevik.chickadee;

/** How tracks are played. This app only streams them. */
public enum PlaybackMode {
    STREAM
}
