/*
 * Supplies FindTracksTask with a url data source. The retriever reads the remote track through
 * setDataSource, passing an empty headers map so no extra request headers are sent.
 */
package com.garlabex.suguajuxnyimbompya;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its url.
 */
public class RemoteTrackTask extends FindTracksTask<String> {

    public RemoteTrackTask(FindTracksListener listener) {
        super(listener);
    }

    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, String url) {
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
