/*
 * Gives the screens two static ad hooks, one to place an ad in a layout and one to resume after a
 * screen returns. Both bodies are empty, so calls change nothing, and the private constructor
 * blocks instances.
 */
package com.garlabex.suguajuxnyimbompya;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for an ad network, which is not rebuilt: it shows no ad. The screens call it where the
 * ad network would place and resume its ads; both calls leave the screen unchanged.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would place an ad in {@code layout}; the stand-in shows none. */
    public static void showAd(Activity activity, LinearLayout layout) {
    }

    /** Would resume the ad network when a screen comes back; the stand-in has nothing to resume. */
    public static void resume() {
    }
}
