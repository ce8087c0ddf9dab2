/*
 * Fetches and decodes a stream's status page. doInBackground swaps the first URI's path for
 * /7.html, keeping protocol, host and port, reads a capped body and passes it as UTF-8 text to
 * parse. parse splits the text into six integer counters and the song title. Missing input, a null
 * connection, I/O or runtime failures and malformed text all end in TrackMetadata.empty().
 */
package com.obvavik.shmohamad;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's SHOUTcast v1 status page, /7.html on the stream's host and port.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {

    /**
     * Soft cap: the read loop checks it before each read, so the body can reach 16383 + 4096 =
     * 20479 bytes.
     */
    private static final int MAX_BODY_BYTES = 16 * 1024;

    /**
     * DOTALL lets the greedy group span line breaks up to the last </body>; CASE_INSENSITIVE also
     * matches <BODY>.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public RemoteInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        if (uris == null || uris.length == 0 || uris[0] == null) {
            return TrackMetadata.empty();
        }
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            connection = openConnection(new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html"));
            if (connection == null) {
                return TrackMetadata.empty();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while (body.size() < MAX_BODY_BYTES && (count = in.read(buffer)) >= 0) {
                body.write(buffer, 0, count);
            }
            return parse(body.toString("UTF-8"));
        } catch (IOException | RuntimeException exception) {
            return TrackMetadata.empty();
        } finally {
            if (connection != null) {
                // Runs on every return path, including the early and failure ones.
                connection.disconnect();
            }
        }
    }

    /**
     * Parses a 7.html body, optionally inside &lt;body&gt;…&lt;/body&gt;:
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE,
     * where the song title may hold commas. A malformed body gives TrackMetadata.empty().
     */
    static TrackMetadata parse(String html) {
        if (html == null) {
            return TrackMetadata.empty();
        }
        Matcher body = BODY.matcher(html);
        // The split limit of 7 keeps commas inside the title: "5,1,10,100,4,128,Artist, Song"
        // gives fields[6] = "Artist, Song".
        String[] fields = (body.find() ? body.group(1) : html).trim().split(",", 7);
        if (fields.length < 7) {
            return TrackMetadata.empty();
        }
        try {
            TrackMetadata metadata = new TrackMetadata(fields[6].trim());
            // One non-numeric counter discards the whole result, title included.
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException exception) {
            return TrackMetadata.empty();
        }
    }
}
