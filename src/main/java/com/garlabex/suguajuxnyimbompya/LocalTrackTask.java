/*
 * Reads tags from an app asset using its descriptor's offset and length, and closes the descriptor
 * in onFinished after the retriever is released.
 */
package com.garlabex.suguajuxnyimbompya;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the tags of an asset track from its open {@link AssetFileDescriptor}, which the task
 * closes when done.
 */
public class LocalTrackTask extends FindTracksTask<AssetFileDescriptor> {

    public LocalTrackTask(FindTracksListener listener) {
        super(listener);
    }

    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor source) {
        // The offset and length are needed because an asset descriptor can point into a larger
        // file, such as the app package, that holds several assets.
        retriever.setDataSource(source.getFileDescriptor(), source.getStartOffset(), source.getLength());
    }

    @Override
    protected void onFinished(AssetFileDescriptor source) {
        try {
            source.close();
        } catch (IOException e) {
            Log.w("LocalTrackTask", "Cannot close the asset", e);
        }
    }
}
