/*
 * Each request runs on the IntentService worker thread. onHandleIntent reads the track, the asset
 * folder and the sound type from the intent, and setSound checks them and picks the public
 * directory. setSound then copies the bytes, replaces any MediaStore row for that path, inserts a
 * new one and makes its content uri the default for the type. Any IOException or RuntimeException
 * becomes the error broadcast, which is also sent for a null intent, so every request ends in
 * exactly one broadcast.
 */
package com.garlabex.suguajuxnyimbompya;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies its audio (an asset
 * under the playlist folder, a local file, or an http download) into the public storage folder
 * for that sound type, registers the copy with the MediaStore, makes it the default sound of the
 * type and broadcasts {@link #RINGTONE_SET}, or {@link #ERROR} on any failure.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.garlabex.suguajuxnyimbompya.SetRingtoneService.";

    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";

    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean ok = false;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // -1 marks a missing type: directoryFor rejects it with IllegalArgumentException, and
            // the catch below turns that into ERROR.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
            try {
                setSound(item, folder, type);
                ok = true;
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "Cannot set the sound", e);
            }
        }
        // Sent whether setSound succeeded, failed or never ran because the intent was null.
        Intent result = new Intent(ok ? RINGTONE_SET : ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // A missing or empty uri fails before anything is created on storage.
        if (item == null || item.uri == null || item.uri.length() == 0) {
            throw new IOException("No track");
        }
        // A track with a null type counts as copyable, while a live one fails before any folder or
        // file is made.
        if (item.type != null && item.type.isLive()) {
            throw new IOException("A live stream cannot be copied");
        }
        // directoryFor throws for an unknown type before any directory is touched.
        File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
        // An existing directory is used as it is, and mkdirs also creates missing parents.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File file = new File(dir, fileName(item.uri));
        copy(item, folder, file);

        String path = file.getAbsolutePath();
        // A null or empty title falls back to the file name.
        String title = item.title != null && item.title.length() > 0 ? item.title : file.getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(file.getName()));
        // Only one of the three flags can be true, because directoryFor has already accepted type
        // as one of the three.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // The copy is in the public external storage folders, so it belongs to the external volume.
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // A copy set before is registered again, not twice.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        // insert returns null when the provider rejects the row, and this is turned into an
        // IOException so the ERROR broadcast goes out.
        Uri soundUri = getContentResolver().insert(contentUri, values);
        if (soundUri == null) {
            throw new IOException("The MediaStore refused " + path);
        }
        // Any RuntimeException thrown here, such as a SecurityException, is caught in
        // onHandleIntent and reported as ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
    }

    /**
     * Maps a RingtoneManager type to its public storage directory name; any other value, including
     * the -1 default, throws.
     */
    private static String directoryFor(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return Environment.DIRECTORY_RINGTONES;
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * The last path segment of the uri, decoded, without query or fragment.
     */
    private static String fileName(String uri) {
        String name = uri;
        int end = indexOfAny(name, "?#");
        if (end >= 0) {
            name = name.substring(0, end);
        }
        name = Uri.decode(name.substring(name.lastIndexOf('/') + 1));
        if (name.length() == 0) {
            throw new IllegalArgumentException("No file name in " + uri);
        }
        return name;
    }

    /**
     * Returns the index of the first character of s that appears in chars, or -1 when none does.
     */
    private static int indexOfAny(String s, String chars) {
        for (int i = 0; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }

    private static String mimeType(String fileName) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        String type = extension != null
                ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()) : null;
        return type != null ? type : "audio/*";
    }

    private void copy(AudioItem item, String folder, File target) throws IOException {
        String uri = item.uri;
        HttpURLConnection connection = null;
        InputStream in;
        if (item.isLocal()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
        } else if (uri.startsWith("http://") || uri.startsWith("https://")) {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // getResponseCode sends the request; a non-200 status disconnects and throws before
            // target is opened, so no file is created.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException(uri + " answered HTTP " + status);
            }
            in = connection.getInputStream();
        } else {
            in = new FileInputStream(uri.startsWith("file://") ? Uri.parse(uri).getPath() : uri);
        }
        // done stays false if opening, reading or writing throws, so the finally block deletes the
        // partial target. The input stream and the connection are closed in every case.
        boolean done = false;
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
            done = true;
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
            if (!done && !target.delete()) {
                Log.w(TAG, "Cannot delete the partial copy " + target);
            }
        }
    }
}
