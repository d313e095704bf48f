/*
 * Fetches a live stream's Shoutcast status page off the main thread and gives the parsed result to
 * the listener on the main thread. doInBackground builds the page URL from the stream URL, reads
 * the body, strips the HTML tags and passes the text to ShoutcastMetadata.parse. The connection is
 * disconnected in finally on every path.
 */
package com.garvevik.chickadee;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a Shoutcast server's status page "/7.html" for a live stream URI. Any failure gives
 * ShoutcastMetadata.empty().
 */
public class ShoutcastMetadataTask extends TrackInfoTask<String, ShoutcastMetadata> {
    private static final int TIMEOUT_MILLIS = 5000;

    /** Receives the stream's metadata on the main thread. */
    public interface Listener {
        void onMetadataLoaded(ShoutcastMetadata metadata);
    }

    private final Listener listener;

    public ShoutcastMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast v1 serves 7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 returns empty without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ShoutcastMetadata.empty();
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // The page is <html><body>a,b,c,d,e,f,title</body></html>.
            return ShoutcastMetadata.parse(body.toString("UTF-8").replaceAll("<[^>]*>", "").trim());
        } catch (Exception e) {
            // This also catches a malformed URL, a missing argument and the ClassCastException of
            // a URL that is not HTTP.
            return ShoutcastMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        // AsyncTask calls onPostExecute on the main thread, and does not call it for a cancelled
        // task, so a cancelled fetch never reaches the listener.
        this.listener.onMetadataLoaded(metadata);
    }
}
