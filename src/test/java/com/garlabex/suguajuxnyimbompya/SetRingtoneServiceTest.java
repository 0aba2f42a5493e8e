/*
 * Tests that start SetRingtoneService with the extras the screens put on its intent and check both
 * outcomes through a recording MediaStore provider, the public notifications folder and the
 * actions it broadcasts locally. On success the asset is copied to that folder, one row is
 * inserted describing it as a notification sound, the default notification sound points at that
 * row and RINGTONE_SET is broadcast. A missing asset gives ERROR with no row and no file. setUp
 * registers the provider and the receiver before run starts the service, so every insert and
 * broadcast is caught.
 */
package com.garlabex.suguajuxnyimbompya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * SetRingtoneService started with the intent the screens build: the asset is copied, registered
 * with the MediaStore and made the default sound, or ERROR is broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** The MediaStore as far as the service and RingtoneManager use it. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so the test can read what the provider instance created by Robolectric received;
         * setUp clears it so each test starts with no rows.
         */
        static final List<ContentValues> inserted = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // The row id is the count after the add, so the first insert gets id 1, which the
            // default-sound assertion expects.
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override
        public String getType(Uri uri) {
            // Every uri is reported as wav audio, whatever row it names.
            return "audio/x-wav";
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions in arrival order, so index 0 is the first broadcast the service sent.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        MediaProvider.inserted.clear();
        // Registered under the MediaStore authority, so the service's inserts and
        // RingtoneManager's lookups reach this provider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // An intent matches only if all of its categories are in the filter, so adding DEFAULT
        // lets broadcasts that carry it through as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void assetBecomesTheNotificationSound() throws Exception {
        run(new AudioItem("tone_a440.wav", "Tone A", "", AudioItem.TrackType.ASSET));

        assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(0));
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "tone_a440.wav");
        // The asset path is the folder passed as AUDIO_FOLDER in run plus the file name, and
        // available() on the asset stream gives its full length to compare with the copy.
        try (InputStream asset = app.getAssets().open("Audio618640/tone_a440.wav")) {
            assertEquals(asset.available(), copy.length());
        }
        ContentValues values = MediaProvider.inserted.get(0);
        assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Tone A", values.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertFalse(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // Id 1 is the provider's first insert, so the default notification sound must be the row
        // the service just inserted.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void missingAssetBroadcastsError() throws Exception {
        run(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET));

        assertEquals(SetRingtoneService.ERROR, broadcasts.get(0));
        // Failure must leave no trace: nothing inserted and no partial copy in the folder.
        assertTrue(MediaProvider.inserted.isEmpty());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "missing.wav").exists());
    }

    /** Starts the service with the screens' intent for a notification sound and runs it. */
    private void run(AudioItem item) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        // These extra keys must match the ones the service reads; the item goes by its extra, the
        // folder names the asset directory.
        intent.putExtra("com.garlabex.suguajuxnyimbompya.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.garlabex.suguajuxnyimbompya.SetRingtoneService.AUDIO_FOLDER", "Audio618640");
        intent.putExtra("com.garlabex.suguajuxnyimbompya.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_NOTIFICATION);
        // onHandleIntent is called on the test thread rather than through onStartCommand, so all
        // work is done when it returns.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        service.onHandleIntent(intent);
        // Local broadcasts are delivered through the main looper, so it is idled before the tests
        // read the recorded actions.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
