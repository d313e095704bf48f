package com.garvevik.chickadee;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

/**
 * Background task behind the track info dialog. The screen keeps the running one so that it can
 * cancel it; the result reaches the listener on the main thread.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Receives the tags of an asset or URI track; null when none could be read. */
    public interface Listener {
        void onTagsLoaded(TrackTags tags);
    }

    /**
     * Reads artist, album and year from the asset, or when it is null from the URI. The asset is
     * closed. Returns null when the source cannot be read or has none of the three tags.
     */
    static TrackTags readTags(AssetFileDescriptor asset, String uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (asset != null) {
                retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            } else {
                String lower = uri.toLowerCase(Locale.ROOT);
                if (lower.startsWith("http://") || lower.startsWith("https://")) {
                    retriever.setDataSource(uri, new HashMap<String, String>());
                } else {
                    retriever.setDataSource(uri);
                }
            }
            TrackTags tags = new TrackTags();
            tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return tags.artist == null && tags.album == null && tags.year == null ? null : tags;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // release() declares IOException on newer platforms; nothing to do.
            }
            if (asset != null) {
                try {
                    asset.close();
                } catch (IOException e) {
                    // Already unusable.
                }
            }
        }
    }
}
