package com.obvavik.shmohamad;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * store with the matching flag and sets it as the default. Reports RINGTONE_SET or ERROR (with
 * ERROR_MESSAGE) as local broadcasts.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.obvavik.shmohamad.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        Intent result;
        try {
            if (item == null || item.uri == null || item.uri.isEmpty()) {
                throw new IOException("No track");
            }
            if (item.isStreamOnly()) {
                throw new IOException("A live stream cannot be a ringtone: " + item.uri);
            }
            File file = copyToPublicFolder(item, folder, type);
            Uri mediaUri = addToMediaStore(item, file, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, mediaUri);
            result = new Intent(BROADCAST_RINGTONE_SET).putExtra(EXTRA_RINGTONE_TYPE, type);
        } catch (IOException | RuntimeException e) {
            result = new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private File copyToPublicFolder(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(dir, name == null || name.isEmpty() ? "ringtone.mp3" : name);

        InputStream in;
        HttpURLConnection connection = null;
        if (item.isAsset()) {
            in = getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        } else {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
            }
            in = connection.getInputStream();
        }
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return file;
    }

    private Uri addToMediaStore(AudioItem item, File file, int type) throws IOException {
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String path = file.getAbsolutePath();
        // A file set before is replaced by its new row.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title == null || item.title.isEmpty() ? file.getName() : item.title);
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(table, values);
        if (uri == null) {
            throw new IOException("The media store did not take " + path);
        }
        return uri;
    }
}
