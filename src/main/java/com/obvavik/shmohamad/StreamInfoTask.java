package com.obvavik.shmohamad;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the ID3v2 tag at the start of a remote audio file.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    public StreamInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        // A missing or null uri is reported as not found, never as an exception.
        if (uris == null || uris.length == 0 || uris[0] == null) {
            return TrackMetadata.empty();
        }
        HttpURLConnection connection = null;
        try {
            connection = openConnection(new URL(uris[0]));
            // openConnection gives null for any answer other than 200, which is reported as not
            // found too.
            return connection != null ? Id3Metadata.readTrackMetadata(connection.getInputStream())
                    : TrackMetadata.empty();
        } catch (IOException | RuntimeException exception) {
            // A malformed URL, a timeout or a failure while parsing the tag all end here as the
            // shared empty result.
            return TrackMetadata.empty();
        } finally {
            // Only the start of the body was read; the rest is dropped with the connection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
