/*
 * doInBackground derives the status page url from the stream url, requests it, reads at most about
 * 16 KiB of the body in the declared charset and parses it into StreamStats. Each failure sets
 * errorType and returns null. failedUrl and errorType are volatile: they are written on the worker
 * thread and read in onPostExecute on the UI thread, which calls onLoaded or onLoadFailed
 * depending on whether the result is null. statusPageUrl and parse are static and package-visible,
 * so they work without a connection.
 */
package com.garlabex.suguajuxnyimbompya;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.regex.Pattern;

/**
 * Fetches the SHOUTcast-style status page ({@code /7.html}) of a live stream's server on a worker
 * thread. The page body is one line
 * {@code currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle}
 * (the song title may contain commas), possibly wrapped in {@code <html><body>} tags. The result
 * reaches the listener on the UI thread.
 */
public class StreamInfoTask extends TrackInfoTask<String, Void, StreamStats> {

    private static final String TAG = "StreamInfoTask";

    /** The page was fetched but is not a status line. */
    public static final int ERROR_BAD_PAGE = -1;
    /** The server could not be reached or the connection failed. */
    public static final int ERROR_NETWORK = -2;
    /** The server answered without a status page (HTTP error status). */
    public static final int ERROR_NO_PAGE = -3;

    private static final int TIMEOUT_MS = 10000;
    /**
     * The size is checked before each read, so the body can end up to 4095 bytes over this cap.
     */
    private static final int MAX_BODY_BYTES = 16 * 1024;
    /**
     * Removes opening and closing html, head and body tags in any letter case, with their
     * attributes. So <html><body>1,1,5,100,3,128,Song</body></html> parses the same as the bare
     * line.
     */
    private static final Pattern WRAPPER_TAGS = Pattern.compile("(?i)</?(html|head|body)[^>]*>");

    /**
     * Receives the stream's stats, or the stream url and one of the {@code ERROR_*} types when
     * they could not be fetched.
     */
    public interface LoadListener {

        void onLoaded(StreamStats stats);

        void onLoadFailed(String url, int errorType);
    }

    private final LoadListener listener;
    /** The stream url the task was given, reported on failure. */
    private volatile String failedUrl;
    /**
     * Only meaningful when doInBackground returned null; otherwise it stays 0.
     */
    private volatile int errorType;

    public StreamInfoTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamStats doInBackground(String... urls) {
        // A missing url is kept as null; statusPageUrl then rejects it and it is reported as
        // ERROR_BAD_PAGE.
        String streamUrl = urls != null && urls.length > 0 ? urls[0] : null;
        // Set before any failure can happen, so onLoadFailed always reports the url the task was
        // given.
        failedUrl = streamUrl;
        URL statusUrl;
        try {
            statusUrl = statusPageUrl(streamUrl);
        } catch (IOException e) {
            Log.w(TAG, "Not a stream url: " + streamUrl, e);
            errorType = ERROR_BAD_PAGE;
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast servers send the status page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, statusUrl + " answered HTTP " + status);
                errorType = ERROR_NO_PAGE;
                return null;
            }
            String body = readBody(connection);
            StreamStats stats = parse(body);
            // A 200 page that parse rejects counts as a bad page, not as a network error.
            if (stats == null) {
                errorType = ERROR_BAD_PAGE;
            }
            return stats;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Cannot fetch " + statusUrl, e);
            errorType = ERROR_NETWORK;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamStats stats) {
        // A task without a listener still fetches but reports nothing.
        if (listener == null) {
            return;
        }
        if (stats != null) {
            listener.onLoaded(stats);
        } else {
            listener.onLoadFailed(failedUrl, errorType);
        }
    }

    /**
     * The status page of the server that serves {@code streamUrl}: same scheme, host and port,
     * path {@code /7.html}.
     */
    static URL statusPageUrl(String streamUrl) throws IOException {
        if (streamUrl == null) {
            throw new IOException("No url");
        }
        // new URL throws MalformedURLException, which is an IOException, for text that is not a
        // url; doInBackground reports that as ERROR_BAD_PAGE.
        URL url = new URL(streamUrl);
        String protocol = url.getProtocol();
        if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
            throw new IOException("Not an http url: " + streamUrl);
        }
        return new URL(protocol, url.getHost(), url.getPort(), "/7.html");
    }

    /**
     * Parses a status page body; null when it is not a status line (too few fields, or a number
     * field that is not a number).
     */
    static StreamStats parse(String body) {
        if (body == null) {
            return null;
        }
        String line = WRAPPER_TAGS.matcher(body).replaceAll("").trim();
        // The limit of 7 keeps every comma after the sixth inside the title:
        // 12,1,40,500,77,128,Hello, World gives six numbers and the title Hello, World. A trailing
        // comma gives an empty title rather than too few fields.
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // Fields are trimmed, so spaces around numbers are accepted; one non-integer or
                // out-of-range value rejects the whole page.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new StreamStats(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields[6].trim());
    }

    /**
     * Uses the charset= parameter of Content-Type, without quotes and without anything after a
     * semicolon, and defaults to UTF-8. For example, text/html; charset="ISO-8859-1" decodes as
     * ISO-8859-1. An unknown or illegal name keeps UTF-8.
     */
    private static String readBody(HttpURLConnection connection) throws IOException {
        Charset charset = Charset.forName("UTF-8");
        String contentType = connection.getContentType();
        if (contentType != null) {
            int at = contentType.toLowerCase().indexOf("charset=");
            if (at >= 0) {
                try {
                    // at + 8 skips the text charset=, which is eight characters long.
                    String name = contentType.substring(at + 8).split(";")[0];
                    charset = Charset.forName(name.replace("\"", "").trim());
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "Unknown charset in " + contentType);
                }
            }
        }
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while (out.size() < MAX_BODY_BYTES && (read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // A body cut at the cap may end in the middle of a character; decoding replaces that
            // tail instead of failing.
            return new String(out.toByteArray(), charset);
        } finally {
            in.close();
        }
    }
}
