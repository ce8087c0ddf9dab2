/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the track,
 * folder and type extras and rejects missing or stream-only tracks. It then gets a media-store URI
 * from writeToMediaStore, or from copyToPublicFolder followed by addToMediaStore. These paths
 * share open, copy, fileName, directory and mediaValues. The URI becomes the system default for
 * the type, and one local broadcast reports the outcome.
 */
package com.obvavik.shmohamad;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies the asset (or downloads
 * the remote file) into the public Ringtones/Notifications/Alarms folder, adds it to the media
 * store with the matching flag and sets it as the default. From Android 10 (scoped storage) the
 * media store makes the file and the track is written through it. Reports RINGTONE_SET or ERROR
 * (with ERROR_MESSAGE) as local broadcasts.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.obvavik.shmohamad.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /**
     * Holds a RingtoneManager TYPE_* value; when absent, onHandleIntent falls back to
     * TYPE_RINGTONE.
     */
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The platform may pass null when it restarts the service; then nothing is done and
        // nothing is broadcast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        Intent result;
        try {
            // Throwing IOException routes every rejection through the same error broadcast below.
            if (item == null || item.uri == null || item.uri.isEmpty()) {
                throw new IOException("No track");
            }
            if (item.isStreamOnly()) {
                throw new IOException("A live stream cannot be a ringtone: " + item.uri);
            }
            Uri mediaUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? writeToMediaStore(item, folder, type)
                    : addToMediaStore(item, copyToPublicFolder(item, folder, type), type);
            // A SecurityException here, such as when the app may not write system settings, is
            // caught below as a RuntimeException.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, mediaUri);
            result = new Intent(BROADCAST_RINGTONE_SET).putExtra(EXTRA_RINGTONE_TYPE, type);
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a missing message into the text "null" rather than a null
            // extra.
            result = new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private File copyToPublicFolder(AudioItem item, String folder, int type) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(directory(type));
        // isDirectory is tested first because mkdirs returns false for a folder that already
        // exists.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // FileOutputStream truncates an existing file, so choosing the same track again overwrites
        // it in place.
        File file = new File(dir, fileName(item));
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
        return file;
    }

    private Uri addToMediaStore(AudioItem item, File file, int type) throws IOException {
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String path = file.getAbsolutePath();
        // A file set before is replaced by its new row.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});

        ContentValues values = mediaValues(item, file.getName(), type);
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        Uri uri = getContentResolver().insert(table, values);
        // A null row becomes an IOException so it reaches the error broadcast.
        if (uri == null) {
            throw new IOException("The media store did not take " + path);
        }
        return uri;
    }

    /** Android 10+: the media store makes the file in the public folder; the track is copied into it. */
    private Uri writeToMediaStore(AudioItem item, String folder, int type) throws IOException {
        String name = fileName(item);
        ContentValues values = mediaValues(item, name, type);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // directory(type) yields a top-level folder name such as Ringtones, placing the file in
        // that public folder.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory(type));
        // The source is opened before the row is inserted, so a missing asset or failed download
        // throws before any media-store entry exists.
        try (InputStream in = open(item, folder)) {
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("The media store did not take " + name);
            }
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                copy(in, out);
            }
            return uri;
        }
    }

    private static ContentValues mediaValues(AudioItem item, String name, int type) {
        ContentValues values = new ContentValues();
        // An item without a title is listed under its file name, e.g. tone.mp3.
        values.put(MediaStore.MediaColumns.TITLE, item.title == null || item.title.isEmpty() ? name : item.title);
        String mimeType = URLConnection.guessContentTypeFromName(name);
        // The type is guessed from the name's extension; an unknown one falls back to audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // At most one of the three flags is true; a type other than these three sets none.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        return values;
    }

    private static String directory(int type) {
        // TYPE_RINGTONE and any unrecognised type both map to the Ringtones folder.
        return type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
    }

    private static String fileName(AudioItem item) {
        String name = Uri.parse(item.uri).getLastPathSegment();
        return name == null || name.isEmpty() ? "ringtone.mp3" : name;
    }

    /** The asset (under folder) or the remote file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Example: folder audio and uri bell.mp3 open the asset audio/bell.mp3; an empty or
            // null folder opens uri as it stands.
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // getResponseCode sends the request; anything but 200, such as 404, becomes an IOException
        // with the code in its message.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 only at end of stream; each pass writes just the n bytes read.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
