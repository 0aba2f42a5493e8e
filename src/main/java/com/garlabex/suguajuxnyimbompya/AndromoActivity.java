/*
 * Fixes the setup order every audio screen goes through. First the platform's onCreate runs, then
 * the subclass's layout hook. Ads load only when the subclass opts in. After creation ends, the
 * theme-colour hook runs once with defaults. Subclasses supply the layout and override the other
 * hooks as needed. The title helper keeps the activity title and the support action bar title in
 * step.
 */
package com.garlabex.suguajuxnyimbompya;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the audio screens. {@link #onCreate} sets the content view through
 * {@link #initContentView()}, so subclasses can look up their views right after
 * {@code super.onCreate}; the other hooks give the title, the ad decision and the theme colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Stand-in for an ad network's placement policy: the ad network is not rebuilt, so no
     * placement is ever allowed and no ad is shown.
     */
    public static class AdPolicy {

        /** Always false: the stand-in allows no ad, whatever the policy name. */
        public boolean isAllowed(Context context, String policy) {
            // Because every name gives false, code that guards an ad placement on this check never
            // reaches the placement path.
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before control returns to the subclass's onCreate body, so views exist
        // there. With shouldShowAd false by default, loadAds is skipped unless a subclass
        // overrides that decision.
        initContentView();
        if (shouldShowAd()) {
            loadAds();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // onPostCreate runs after the subclass's onCreate and after any state restore, so the
        // colour hook works on fully built views.
        super.onPostCreate(savedInstanceState);
        // -1 for both colours: the subclass applies its theme defaults.
        onThemeColorChanged(-1, -1);
    }

    /** Sets the screen's layout. Called by {@link #onCreate} before the subclass runs its own. */
    protected abstract void initContentView();

    /** Shows the string resource as the title of the action bar (and of the activity). */
    public void setActivityTitle(int titleRes) {
        setTitle(titleRes);
        // getSupportActionBar is null when the theme provides no action bar, and then only the
        // activity title changes.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
    }

    /**
     * Adds the base class's own entries to an options menu the subclass has already inflated. The
     * base class has none; returns true so that the menu is shown.
     */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        return true;
    }

    /**
     * Called with the action bar background and text colours; -1 means the theme default for
     * either one.
     */
    protected void onThemeColorChanged(int backgroundColor, int textColor) {
    }

    /** Class names of the app's screens. */
    public String[] getActivityClassNames() {
        // An empty array, never null, so callers can loop over it without a check.
        return new String[0];
    }

    /** Prefix of this screen's analytics category. */
    protected String getAnalyticsPrefix() {
        return "";
    }

    /** The screen's title. */
    protected String getActivityTitle() {
        CharSequence title = getTitle();
        // getTitle can be null before any title is set, so callers get an empty string and need no
        // null check.
        return title != null ? title.toString() : "";
    }

    /** Whether this screen shows an ad; {@link #loadAds()} runs only when it does. */
    protected boolean shouldShowAd() {
        return false;
    }

    /** Loads the screen's ads. The stand-in ad network has nothing to load here. */
    public void loadAds() {
    }
}
