package com.garvevik.chickadee;

/** Reads the tags of a track given by URI (http(s) or a local path). */
public class UriTagsTask extends TrackInfoTask<String, TrackTags> {
    private final TrackInfoTask.Listener listener;

    public UriTagsTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackTags doInBackground(String... uris) {
        return readTags(null, uris[0]);
    }

    @Override
    protected void onPostExecute(TrackTags tags) {
        this.listener.onTagsLoaded(tags);
    }
}
