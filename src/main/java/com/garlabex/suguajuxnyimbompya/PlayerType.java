/*
 * The single playback kind the screens choose from.
 */
package com.garlabex.suguajuxnyimbompya;

/**
 * How the screens play audio. The app has one kind: streaming through {@link AudioService}.
 */
public enum PlayerType {
    STREAM
}
