/*
 * Reads a track's title and bitrate on the AsyncTask worker thread and passes the result to the
 * listener in onPostExecute. Subclasses point the retriever at their source through setDataSource
 * and may free that source in onFinished, which always runs after the retriever is released. Only
 * the first source is read.
 */
package com.garlabex.suguajuxnyimbompya;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads a track's tags with {@link MediaMetadataRetriever} on a worker thread and hands the title
 * and bitrate to a {@link FindTracksListener} on the UI thread. A source that cannot be read gives
 * {@link StreamStats#empty()}.
 */
public abstract class FindTracksTask<Params> extends TrackInfoTask<Params, Void, StreamStats> {

    private static final String TAG = "FindTracksTask";

    /**
     * Receives the tags of the track, or {@link StreamStats#empty()}.
     */
    public interface FindTracksListener {

        void tracksLoaded(StreamStats stats);
    }

    private final FindTracksListener listener;

    protected FindTracksTask(FindTracksListener listener) {
        this.listener = listener;
    }

    /**
     * Points the retriever at the task's source.
     */
    protected abstract void setDataSource(MediaMetadataRetriever retriever, Params source)
            throws IOException;

    /**
     * Called on the worker thread after the tags were read, also when reading failed.
     */
    protected void onFinished(Params source) {
    }

    @SafeVarargs
    @Override
    protected final StreamStats doInBackground(Params... sources) {
        // No sources, or a null first source, gives empty stats without creating a retriever or
        // calling onFinished.
        if (sources == null || sources.length == 0 || sources[0] == null) {
            return StreamStats.empty();
        }
        Params source = sources[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, source);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            int bitrate = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            // Only title and bitrate are filled in, and the other numbers are 0. The retriever
            // reports bits per second, so 128000 becomes 128 kbit/s.
            return new StreamStats(0, 0, 0, 0, 0, bitrate / 1000, title);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Cannot read the track's tags", e);
            return StreamStats.empty();
        } finally {
            try {
                // A failing release is only logged, so onFinished still runs.
                retriever.release();
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "Cannot release the retriever", e);
            }
            onFinished(source);
        }
    }

    @Override
    protected void onPostExecute(StreamStats stats) {
        if (listener != null) {
            listener.tracksLoaded(stats);
        }
    }

    /**
     * Missing or non-numeric values give 0: " 320000 " gives 320000, while "abc" gives 0.
     */
    private static int parseInt(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
