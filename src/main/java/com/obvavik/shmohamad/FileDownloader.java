/*
 * Requests reach the service as intents. onStartCommand runs on the main thread and records each
 * CANCEL in the shared cancels map before the intent is queued. onHandleIntent then takes the
 * queued intents one at a time on a worker thread. For a download it checks that map before
 * connecting and again after each read. When its own turn comes, a CANCEL intent clears its map
 * entry. Each outcome goes out through result, which copies the request's identifying extras so
 * receivers can match the broadcast to its request.
 */
package com.obvavik.shmohamad;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. The file is written to
 * TO_PATH.part and renamed when complete, so TO_PATH never holds a partial download. A CANCEL
 * start is seen at once in onStartCommand: it cancels every download of its FROM_URI started
 * no later than its TIMESTAMP, running or queued. Results go out as local broadcasts.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.obvavik.shmohamad.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.obvavik.shmohamad.FileDownloader.broadcast.";
    private static final String EXTRA = "com.obvavik.shmohamad.extra.";
    private static final long PROGRESS_INTERVAL_MS = 250;

    /** FROM_URI -> TIMESTAMP of the latest CANCEL. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent waits behind a running download, so a cancel takes effect
        // mid-transfer; the map is concurrent because the main and worker threads both use it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");

            // A missing TIMESTAMP defaults to now, which covers every download stamped up to the
            // cancel's arrival. A later cancel for the same URI overwrites the earlier one.
            if (fromUri != null)
                cancels.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }

        // Still queued, so the service stops only after the last start has been handled.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download started before this cancel has been handled by now.
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            Long time = fromUri != null ? cancels.get(fromUri) : null;

            // The entry is removed only if no newer cancel has replaced it. For example, with
            // cancels at 100 and then 200, handling the 100 intent finds 200 > 100 and leaves the
            // entry until the 200 intent is handled.
            if (time != null && time <= intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE))
                cancels.remove(fromUri);

            return;
        }

        download(intent);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long time = cancels.get(fromUri);
        // A request without TIMESTAMP reads 0, so any cancel of its URI with a non-negative time
        // catches it.
        return time != null && timestamp <= time;
    }

    private void download(Intent request) {
        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);

        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(request, "No URI or path to download");
            return;
        }

        // Checked before any connection, so a request queued behind a cancel ends without network
        // use.
        if (isCancelled(fromUri, timestamp)) {
            broadcast(request, "CANCELLED");
            return;
        }

        File target = new File(toPath);

        // Without OVERWRITE, an existing target ends the request as DOWNLOADED with no request
        // sent.
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            broadcast(request, "DOWNLOADED");
            return;
        }

        broadcast(request, "DOWNLOADING");

        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        boolean cancelled = false;

        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");

            if (accept != null && accept.length() > 0)
                connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();

            // Any code outside 200–299, for example 304 or 404, is reported as an error and
            // nothing is written.
            if (code < 200 || code >= 300) {
                broadcastError(request, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
                return;
            }

            String mimeType = connection.getContentType();

            if (mimeType != null) {
                int semicolon = mimeType.indexOf(';');
                // Parameters are cut and the type lower-cased, so "Text/HTML; charset=UTF-8"
                // becomes "text/html" before the case-insensitive match.
                mimeType = (semicolon >= 0 ? mimeType.substring(0, semicolon) : mimeType).trim().toLowerCase(Locale.US);
                ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");

                if (unacceptable != null) {
                    for (String type : unacceptable) {
                        if (mimeType.equalsIgnoreCase(type)) {
                            broadcastError(request, "Unacceptable content type " + mimeType + ": " + fromUri);
                            return;
                        }
                    }
                }
            }

            long total = 0;
            String length = connection.getHeaderField("Content-Length");

            if (length != null) {
                try {
                    // A missing, malformed or negative Content-Length leaves total at 0, so
                    // TOTAL_BYTES of 0 means no usable length.
                    total = Math.max(Long.parseLong(length.trim()), 0);
                } catch (NumberFormatException e) {
                    total = 0;
                }
            }

            File dir = part.getParentFile();

            // The result of mkdirs is not checked; if the directory is missing, the
            // FileOutputStream throws and the catch below reports it.
            if (dir != null)
                dir.mkdirs();

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            long bytes = 0;
            long lastProgress = 0;

            try {
                byte[] buffer = new byte[16384];
                int n;

                while ((n = in.read(buffer)) != -1) {
                    // The check sits between each read and its write, so a cancel is noticed
                    // within one read, which the 30-second read timeout bounds.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }

                    out.write(buffer, 0, n);
                    bytes += n;
                    long now = System.currentTimeMillis();

                    // lastProgress starts at 0, so the first chunk always sends PROGRESS; after
                    // that at most one is sent per 250 ms.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        broadcastProgress(request, bytes, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            if (cancelled) {
                part.delete();
                broadcast(request, "CANCELLED");
                return;
            }

            // Sent unconditionally so receivers see the final byte count even when the last chunk
            // fell inside the throttle window.
            broadcastProgress(request, bytes, total);

            // renameTo onto an existing file depends on the platform, so the old file is removed
            // first. This is reached with OVERWRITE set, or when the target appeared during the
            // download.
            if (target.exists())
                target.delete();

            if (!part.renameTo(target)) {
                part.delete();
                broadcastError(request, "Cannot write " + toPath);
                return;
            }

            broadcast(request, "DOWNLOADED");
        } catch (IOException | RuntimeException e) {
            part.delete();
            String message = e.getMessage();
            broadcastError(request, message != null && message.length() > 0 ? message : e.toString());
        } finally {
            // Runs on every path after the connection is opened, including the early returns for a
            // bad status or content type.
            if (connection != null)
                connection.disconnect();
        }
    }

    /** A result broadcast echoing FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT. */
    private Intent result(Intent request, String name) {
        // The action is BROADCAST plus the outcome, for example BROADCAST + "DOWNLOADED", so
        // receivers filter by action.
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // Copied only when present; the other echoed extras are always set, possibly to null or
        // false.
        Parcelable autoPlayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");

        if (autoPlayIntent != null)
            intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoPlayIntent);

        return intent;
    }

    private void broadcast(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, name));
    }

    private void broadcastProgress(Intent request, long bytes, long total) {
        Intent intent = result(request, "PROGRESS");
        // The bytes written so far, and the total from Content-Length, or 0.
        intent.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = result(request, "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
