package com.garvevik.chickadee;

import android.content.Context;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The app offers no other playback mode, so this is always STREAM. */
    public static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.STREAM;
    }
}
