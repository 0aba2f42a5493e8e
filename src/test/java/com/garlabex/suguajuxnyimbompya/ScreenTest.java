/*
 * Robolectric tests that open the two audio screens and drive their control bar indicators and
 * options menu, checking what lands in the shared preferences and which toast is shown. They also
 * check that Refresh starts the playlist manager service and shows a spinner until it has run, and
 * how AspectRatioImageView sizes itself from its drawable. setUp must run before any screen is
 * built: StartScreensTest.connectServices fills the running-service table and the bind answers
 * that open later relies on when it runs the services the screen started.
 */
package com.garlabex.suguajuxnyimbompya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens' control bar buttons and options menu, and the aspect-ratio image view. Services
 * are connected and run as in {@link StartScreensTest}.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * The preferences file both screens keep the repeat and playlist modes in; the tests read it
     * directly, so an assertion sees what a screen stored, not what it shows.
     */
    private static final String PREFS = "com.garlabex.suguajuxnyimbompya.AudioActivity";
    private Application app;

    @Before
    public void setUp() throws java.io.IOException {
        app = RuntimeEnvironment.getApplication();
        // The MediaPlayer shadow is told about the track assets before any screen can create a
        // player for them.
        StartScreensTest.registerMedia(app);
        // The screens bind during setup, so the binders must be in place before open builds one.
        StartScreensTest.connectServices(app);
    }

    private <T extends FragmentActivity> T open(Class<T> screen) {
        // setup() takes the screen through create, start and resume; the services it started are
        // then run so their effects are in place before the test looks at the screen.
        T activity = Robolectric.buildActivity(screen).setup().get();
        StartScreensTest.runStartedServices(app);
        return activity;
    }

    /** The screen's options menu, built and prepared as the action bar does. */
    private static Menu optionsMenu(FragmentActivity activity) {
        Menu menu = new MenuBuilder(activity);
        // Prepare runs after create, as the action bar does it, so any check state it sets from
        // the stored modes is on the inflated items.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void shuffleAndRepeatCycleAndPersistAcrossBothScreens() {
        SharedPreferences prefs = app.getSharedPreferences(PREFS, 0);
        FragmentActivity first = open(Audio618640.class);
        View repeat = first.findViewById(R.id.indicator_repeat);
        // With nothing stored, clicks step ONE_TRACK, ALL_TRACKS, OFF and then wrap back to
        // ONE_TRACK, so four clicks prove the three-state cycle.
        String[] repeatModes = {"ONE_TRACK", "ALL_TRACKS", "OFF", "ONE_TRACK"};
        int[] repeatToasts = {R.string.repeating_current_song, R.string.repeating_all_songs,
                R.string.repeat_is_off, R.string.repeating_current_song};
        for (int i = 0; i < repeatModes.length; i++) {
            // Each click must both store the next mode and show its toast; the latest toast is
            // read after every click, so a skipped toast fails on that step.
            repeat.performClick();
            assertEquals(repeatModes[i], prefs.getString("REPEAT_MODE", null));
            assertEquals(first.getString(repeatToasts[i]), ShadowToast.getTextOfLatestToast());
        }
        View shuffle = first.findViewById(R.id.indicator_shuffle);
        // From a fresh store one click turns shuffle on.
        shuffle.performClick();
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(first.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

        // The other screen opens with the stored modes checked in its submenus, and its
        // submenus store new ones.
        FragmentActivity second = open(Audio618642.class);
        // The second screen is opened after the first stored ONE_TRACK and SHUFFLE, so its checked
        // items can only come from storage.
        Menu menu = optionsMenu(second);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        // Items are selected by calling onOptionsItemSelected directly, so the stored strings show
        // what each submenu item writes.
        second.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        second.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        // From ALL_TRACKS the indicator steps to OFF, so the indicator reads the value the menu
        // stored rather than its own last state.
        second.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));

        // The first screen reads them back, and its own submenus store them too.
        menu = optionsMenu(first);
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        first.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        first.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void refreshExpandsThroughTheScreensManagerWithSpinner() {
        FragmentActivity activity = open(Audio618642.class);
        Menu menu = optionsMenu(activity);
        // Only a screen with an expandable list offers Refresh, so Audio618642 is used here.
        assertNotNull("an expandable list offers Refresh", menu.findItem(R.id.refresh));
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.refresh)));

        // peek leaves the intent queued, so runStartedServices below still runs the manager with
        // it.
        Intent expand = shadowOf(app).peekNextStartedService();
        assertEquals("com.garlabex.suguajuxnyimbompya.Audio618642.PlaylistManager.action.EXPAND", expand.getAction());
        assertEquals(Audio618642_PlaylistManager.class.getName(), expand.getComponent().getClassName());
        // Until the manager has run, the Refresh item carries an action view as its spinner.
        assertNotNull("spinner", menu.findItem(R.id.refresh).getActionView());

        // The spinner goes once the manager has expanded the list.
        StartScreensTest.runStartedServices(app);
        // Idling the main looper lets the screen handle what the manager's run posted, after which
        // the action view is cleared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, menu.findItem(R.id.refresh).getActionView());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        FragmentActivity activity = open(Audio618640.class);
        Menu menu = optionsMenu(activity);
        // Nothing has been played on a freshly opened screen, so going to the current track can
        // only show the no-current-track toast.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.goto_current_track)));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.no_current_track)));
    }

    /**
     * A 200x100 image measured with the given attributes inside a 400x400 frame (id recycler) on a
     * shown screen; a ratio attribute caps the image at that share of the ancestor relativeTo.
     */
    private static int[] measure(String flags, int ratioAttr, String ratio, String relativeTo, int widthSpec, int heightSpec) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.dominantMeasurement, flags);
        if (ratio != null) {
            builder.addAttribute(ratioAttr, ratio).addAttribute(R.attr.relativeTo, relativeTo);
        }
        AttributeSet attrs = builder.build();
        // The view is built on the application context but attached inside a shown screen below,
        // so its climb through ancestors can reach the frame and the window root.
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        // A plain Activity gives a window whose content view hosts the frame.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(screen);
        // This is the id that "@id/recycler" resolves to, so a relativeTo of that value finds this
        // 400x400 frame.
        frame.setId(R.id.recycler);
        frame.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        frame.addView(view);
        ((ViewGroup) screen.findViewById(android.R.id.content)).addView(frame);
        // The view is measured directly, not through the frame's layout pass, so it sees exactly
        // the specs passed in.
        view.measure(widthSpec, heightSpec);
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioImageViewMeasuresFromItsDrawable() {
        // Worked cases for the 200x100 image: width 300 gives height 300*100/200 = 150; height 50
        // gives width 50*200/100 = 100; a 300x300 space lets the width limit, giving 300x150; half
        // of 400 caps the width at 200 below 300, giving 200x100; a quarter of 400 caps the height
        // at 100, giving width 200.
        int exactly300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        int atMost1000 = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
        int exactly50 = View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY);
        // Width-driven: the height follows the width.
        assertArrayEquals(new int[] {300, 150}, measure("width", 0, null, null, exactly300, atMost1000));
        // Height-driven: the width follows the height.
        assertArrayEquals(new int[] {100, 50}, measure("height", 0, null, null, atMost1000, exactly50));
        // Both: the image fits inside the space.
        assertArrayEquals(new int[] {300, 150}, measure("width|height", 0, null, null, exactly300, exactly300));
        // Capped at half the 400 px wide ancestor: the view is 200 px wide, and they drive the height.
        assertArrayEquals(new int[] {200, 100}, measure("width", R.attr.widthRatio, "0.5", "@id/recycler", exactly300, atMost1000));
        // Capped at a quarter of the 400 px high ancestor: the view is 100 px high, and they drive the width.
        assertArrayEquals(new int[] {200, 100}, measure("height", R.attr.heightRatio, "0.25", "@id/recycler", atMost1000, exactly300));
        // No ancestor carries the id: the climb ends at the window's root and nothing is capped.
        assertArrayEquals(new int[] {300, 150}, measure("width", R.attr.widthRatio, "0.5", "@id/next", exactly300, atMost1000));
    }

    private static void assertArrayEquals(int[] expected, int[] actual) {
        // Comparing the Arrays.toString forms makes a failure message show both arrays in full.
        assertEquals(java.util.Arrays.toString(expected), java.util.Arrays.toString(actual));
    }
}
