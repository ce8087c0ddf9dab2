package com.obvavik.shmohamad;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a track's info in the background and reports it to its listener on the UI thread.
 * A failed lookup gives TrackMetadata.empty().
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {

    static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36"
            + " (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    /**
     * Applies to connecting and to each read separately, so a whole lookup can take longer than
     * this.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    public interface Listener {
        void onTrackInfoTaskCompleted(TaskStatus status, TrackMetadata metadata);

        default void onTrackInfoTaskCancelled() {
        }
    }

    public enum TaskStatus {
        /** The result holds track info. */
        FOUND,
        /** The lookup failed or found nothing; the result is TrackMetadata.empty(). */
        NOT_FOUND
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // A task without a listener still runs, but its result is dropped.
        if (listener != null) {
            // Compared by identity, so only the shared empty instance counts as NOT_FOUND. A new
            // TrackMetadata with an empty title is FOUND.
            listener.onTrackInfoTaskCompleted(metadata != TrackMetadata.empty()
                    ? TaskStatus.FOUND : TaskStatus.NOT_FOUND, metadata);
        }
    }

    @Override
    protected void onCancelled() {
        // Runs instead of onPostExecute once the task is cancelled, so the listener never gets
        // both calls.
        if (listener != null) {
            listener.onTrackInfoTaskCancelled();
        }
    }

    /**
     * Opens a GET on url with a browser User-Agent; returns null unless the server answers 200.
     */
    static HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setRequestProperty("User-Agent", USER_AGENT);
        // getResponseCode sends the request. A non-200 connection is closed here, so callers only
        // have to disconnect the ones they get back.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            return null;
        }
        return connection;
    }
}
