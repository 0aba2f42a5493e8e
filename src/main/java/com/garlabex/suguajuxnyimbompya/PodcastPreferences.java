/*
 * Always returns the stream player type, whatever context is passed; the private constructor
 * leaves only static lookups.
 */
package com.garlabex.suguajuxnyimbompya;

import android.content.Context;

/**
 * Playback preferences read by the screens on start.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The player type to use; the app only has {@link PlayerType#STREAM}. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
