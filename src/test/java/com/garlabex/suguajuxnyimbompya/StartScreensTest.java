/*
 * Start-up tests for both screens, plus the host helpers ScreenTest reuses. Each test registers
 * the track assets with the MediaPlayer shadow, creates the two bound services and answers the
 * screens' binds with their binders, builds the screen and then runs every service it started,
 * keeping long-lived services in the shared running table. The list is then measured and laid out
 * at 1080 px wide, every track title must appear as row text, and the window is drawn with native
 * graphics into a PNG named after the screen. The running table is static and refilled by every
 * connectServices call, so connectServices must come before runStartedServices.
 */
package com.garlabex.suguajuxnyimbompya;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's start under Robolectric, its host: the host binds the services the screens ask for and
 * runs the services they start, then each screen is opened, checked for its rows and drawn to
 * target/screens/&lt;Activity&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartScreensTest {
    /** The services Android keeps running: one instance each, bound and started alike. */
    static final Map<Class<?>, Service> running = new HashMap<>();

    @Test
    public void audio618640OpensWithItsTracks() throws Exception {
        // Each title array lists the screen's entries; start checks them against the shown rows.
        start(Audio618640.class, R.array.Audio618640_track_titles);
    }

    @Test
    public void audio618642OpensWithItsTracks() throws Exception {
        start(Audio618642.class, R.array.Audio618642_track_titles);
    }

    /** Tells the MediaPlayer shadow that each shipped track asset is two seconds of audio. */
    static void registerMedia(Application app) throws IOException {
        for (String folder : Arrays.asList("Audio618640", "Audio618642")) {
            for (String name : app.getAssets().list(folder)) {
                if (name.endsWith(".wav")) {
                    try (AssetFileDescriptor afd = app.getAssets().openFd(folder + "/" + name)) {
                        // MediaInfo(2000, 0) gives each wav asset a 2000 ms duration and no
                        // preparation delay, keyed by the asset's file descriptor.
                        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(2000, 0));
                    }
                }
            }
        }
    }

    /**
     * Connects the bound services as Android would: the intents the screens bind with get the real
     * services' binders. Returns the audio service.
     */
    static AudioService connectServices(Application app) {
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Cleared first so the table holds only this call's instances, not those from an earlier
        // test or screen.
        running.clear();
        running.put(AudioService.class, audio);
        running.put(AudioCacheService.class, cache);
        // Binds with the play action and with START both get the same audio binder, so either way
        // a screen reaches one AudioService.
        for (String action : Arrays.asList(audio.getPlayAction(), "com.garlabex.suguajuxnyimbompya.audio.action.START")) {
            Intent intent = new Intent(action, null, app, AudioService.class);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, AudioService.class), audio.onBind(intent));
        }
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(app, AudioCacheService.class), cache.onBind(cacheIntent));
        return audio;
    }

    /** Runs every service the app has started so far, as Android would, until none is left. */
    static void runStartedServices(Application app) {
        Intent intent;
        // getNextStartedService removes each intent from the queue, so services started while one
        // is being handled are run in later passes, and the loop ends only when none are left.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<?> cls = Class.forName(intent.getComponent().getClassName());
                Service service = running.get(cls);
                // Robolectric lists bind intents with the started ones; binding starts nothing.
                if (service != null && (intent.getAction() == null
                        || intent.getAction().equals("com.garlabex.suguajuxnyimbompya.audio.action.START"))) {
                    continue;
                }
                if (service == null) {
                    // A service with no instance yet is built with the intent; non-IntentService
                    // ones are kept so later starts reach the same instance, while an
                    // IntentService is built fresh for each start.
                    service = Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get();
                    if (!(service instanceof IntentService)) {
                        running.put(cls, service);
                    }
                }
                // Every start is passed start id 1 and no flags.
                service.onStartCommand(intent, 0, 1);
                if (service instanceof IntentService) {
                    // onStartCommand queued the request to the service's worker: wait until it is handled.
                    shadowOf((android.os.Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                }
            } catch (ReflectiveOperationException e) {
                // A component class that cannot be loaded fails the test instead of being skipped.
                throw new AssertionError(e);
            }
            // Main-thread work a service posted is run before the next queued intent is taken.
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    private static void start(Class<? extends FragmentActivity> screen, int titlesRes) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        registerMedia(app);
        connectServices(app);
        ActivityController<? extends FragmentActivity> controller = Robolectric.buildActivity(screen).setup();
        runStartedServices(app);
        Activity activity = controller.get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Measured exactly 1080 wide and at most 1920 high, then laid out at its own measured
        // height, so rows exist as children before texts are read.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        recycler.layout(0, 0, 1080, recycler.getMeasuredHeight());

        List<String> shown = new ArrayList<>();
        collectTexts(recycler, shown);
        for (String title : activity.getResources().getStringArray(titlesRes)) {
            // A title must appear among the row texts unless its entry is a playlist, whose own
            // title is never a row.
            assertTrue(title + " in " + shown, shown.contains(title) || !titleIsTrack(activity, titlesRes, title));
        }
        // At least one row guards against an empty list passing when every entry is a playlist.
        assertTrue("rows shown", recycler.getChildCount() > 0);

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the window's size from setup's layout, and NATIVE graphics mode makes
        // the draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // The directory is made relative to the working directory, and each screen overwrites its
        // own PNG on every run.
        try (FileOutputStream out = new FileOutputStream(new File(dir, screen.getSimpleName() + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** An entry that names a playlist is replaced by the tracks it lists, so its own title is not a row. */
    private static boolean titleIsTrack(Activity activity, int titlesRes, String title) {
        // Only the two known title arrays are mapped; any other resource falls through to the
        // Audio618642 types.
        int typesRes = titlesRes == R.array.Audio618640_track_titles ? R.array.Audio618640_track_types : R.array.Audio618642_track_types;
        // indexOf takes the first match, so with a repeated title the first entry's type decides.
        int index = Arrays.asList(activity.getResources().getStringArray(titlesRes)).indexOf(title);
        return !AudioItem.TrackType.fromString(activity.getResources().getStringArray(typesRes)[index]).isPlaylist();
    }

    private static void collectTexts(View view, List<String> out) {
        if (view instanceof TextView) {
            // Depth-first, so texts are gathered in view order; a TextView is taken whole and
            // never searched further.
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
