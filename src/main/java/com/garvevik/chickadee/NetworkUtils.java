package com.garvevik.chickadee;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    /** The app has no setting that restricts downloads, so they are always allowed. */
    public static boolean isDownloadAllowed() {
        return true;
    }
}
