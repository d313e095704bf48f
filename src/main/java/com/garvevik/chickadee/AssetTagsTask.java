package com.garvevik.chickadee;

import android.content.res.AssetFileDescriptor;

/** Reads the tags of an asset track; the descriptor is closed when done. */
public class AssetTagsTask extends TrackInfoTask<AssetFileDescriptor, TrackTags> {
    private final TrackInfoTask.Listener listener;

    public AssetTagsTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackTags doInBackground(AssetFileDescriptor... assets) {
        return readTags(assets[0], null);
    }

    @Override
    protected void onPostExecute(TrackTags tags) {
        this.listener.onTagsLoaded(tags);
    }
}
