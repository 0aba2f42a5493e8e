package com.garlabex.suguajuxnyimbompya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The shipped track data and the styleable order the code relies on.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void trackArraysAgreeAndNameShippedAssets() throws Exception {
        List<String> types40 = checkScreen("Audio618640", R.array.Audio618640_track_files,
                R.array.Audio618640_track_titles, R.array.Audio618640_track_descriptions,
                R.array.Audio618640_track_types);
        List<String> types42 = checkScreen("Audio618642", R.array.Audio618642_track_files,
                R.array.Audio618642_track_titles, R.array.Audio618642_track_descriptions,
                R.array.Audio618642_track_types);
        assertTrue(types40.contains("stream"));
        assertTrue(types42.contains("stream"));
        assertTrue(types42.contains("asset_playlist"));
    }

    @Test
    public void aspectRatioStyleableKeepsTheIndicesTheViewReads() {
        assertEquals(0, R.styleable.AspectRatioImageView_dominantMeasurement);
        assertEquals(1, R.styleable.AspectRatioImageView_heightRatio);
        assertEquals(2, R.styleable.AspectRatioImageView_relativeTo);
        assertEquals(3, R.styleable.AspectRatioImageView_widthRatio);
    }

    @Test
    public void activityClassesNameBothScreens() {
        assertArrayEquals(new String[] {Audio618640.class.getName(), Audio618642.class.getName()},
                context.getResources().getStringArray(R.array.activity_000_classes));
    }

    /** Checks one screen's four arrays and the assets they name; returns the types. */
    private List<String> checkScreen(String folder, int filesRes, int titlesRes, int descriptionsRes,
            int typesRes) throws Exception {
        Resources res = context.getResources();
        String[] files = res.getStringArray(filesRes);
        String[] types = res.getStringArray(typesRes);
        assertEquals(files.length, res.getStringArray(titlesRes).length);
        assertEquals(files.length, res.getStringArray(descriptionsRes).length);
        assertEquals(files.length, types.length);
        for (int i = 0; i < files.length; i++) {
            switch (types[i]) {
                case "asset":
                    assertAsset(folder + "/" + files[i]);
                    break;
                case "asset_playlist":
                    for (String entry : playlistEntries(folder + "/" + files[i])) {
                        assertAsset(folder + "/" + entry);
                    }
                    break;
                case "stream":
                    assertTrue(files[i], files[i].startsWith("http://127.0.0.1"));
                    break;
                default:
                    throw new AssertionError("unexpected type " + types[i]);
            }
        }
        return Arrays.asList(types);
    }

    private void assertAsset(String path) throws Exception {
        context.getAssets().openFd(path).close();
    }

    private List<String> playlistEntries(String path) throws Exception {
        List<String> entries = new ArrayList<>();
        try (InputStream in = context.getAssets().open(path);
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    entries.add(line.trim());
                }
            }
        }
        assertEquals(2, entries.size());
        return entries;
    }
}
