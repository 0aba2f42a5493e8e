/*
 * Callback that receives a TrackInfo once a track's tags are loaded.
 */
package com.garlabex.suguajuxnyimbompya;

/**
 * Receives the tags of a track.
 */
public interface InfoListener {

    void onInfoLoaded(TrackInfo trackInfo);
}
